/*
 * Opens a modal window where the fields of one system's sheet template are edited as table rows.
 * It returns a new SchemaTemplateBody on save, or empty when the window is closed without saving.
 * Rows start sorted by their stored position, and each FieldRow keeps the values as string and
 * boolean properties that the table cells edit directly. On save, pending text edits are committed
 * first, then toBody checks every row in table order and numbers the positions from that order. A
 * check failure is shown in the help label and the window stays open. The source systemData is
 * passed into the result as given.
 */
package com.minonor.desktop;

import com.minonor.protocol.WorkspaceDtos;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/** Typed visual template editor exposing only the per-system schema DTO. */
final class SchemaTemplateBuilderDialog {
  private SchemaTemplateBuilderDialog() {
  }

  /**
   * Returns empty after Cancel or a window close. The single-element list carries the saved body
   * out of the button handler, because the lambda cannot assign a local variable.
   */
  static Optional<WorkspaceDtos.SchemaTemplateBody> edit(final String systemName,
      final WorkspaceDtos.SchemaTemplateBody source) {
    final var stage = new Stage();
    MinoNorApplication.applyIcon(stage);
    stage.initModality(Modality.APPLICATION_MODAL);
    stage.setTitle(systemName + " — Sheet template builder");
    // Stored definitions are sorted by position and converted to editable rows, so the table opens
    // in saved order.
    final var rows = FXCollections.observableArrayList(source.fields().stream()
        .sorted(Comparator.comparingInt(WorkspaceDtos.SheetFieldDefinition::position))
        .map(FieldRow::new).toList());
    final var table = new TableView<>(rows);
    table.setEditable(true);
    table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
    table.setAccessibleText("Visual sheet-template builder with ordered typed fields.");
    table.getColumns().add(textColumn("Key", FieldRow::keyProperty, FieldRow::setKey, 135));
    table.getColumns().add(textColumn("Label", FieldRow::labelProperty, FieldRow::setLabel, 150));
    table.getColumns().add(textColumn("Section", FieldRow::sectionProperty, FieldRow::setSection, 120));
    table.getColumns().add(typeColumn());
    table.getColumns().add(textColumn("Default", FieldRow::defaultValueProperty,
        FieldRow::setDefaultValue, 105));
    table.getColumns().add(textColumn("Formula", FieldRow::formulaProperty, FieldRow::setFormula, 190));
    table.getColumns().add(checkColumn("Quick", FieldRow::quickActionProperty));
    table.getColumns().add(checkColumn("Player edit", FieldRow::playerEditableProperty));
    final var help = new Label(
        "Rows define presentation and safe formula metadata; positions follow this order.");
    help.setWrapText(true);
    final var add = action("Add field", () -> {
      // Rows are capped at 200, and further clicks add nothing. The new key comes from the row
      // count (three rows gives "field4"), so it can repeat an existing key, which toBody then
      // rejects.
      if (rows.size() < 200) {
        rows.add(new FieldRow("field" + (rows.size() + 1)));
      }
    });
    // With no selection the argument is null, nothing matches, and no row is removed.
    final var remove = action("Remove", () -> rows.remove(table.getSelectionModel().getSelectedItem()));
    final var up = action("Move up", () -> move(rows, table, -1));
    final var down = action("Move down", () -> move(rows, table, 1));
    final var cancel = action("Cancel", stage::close);
    final var save = new Button("Save template");
    save.setMinHeight(44);
    final var result = new ArrayList<WorkspaceDtos.SchemaTemplateBody>(1);
    save.setOnAction(event -> {
      // An open text cell keeps its typed value until it fires an action. Firing one at every open
      // text field commits pending edits before the rows are read, and edit(-1, null) then ends
      // editing.
      table.lookupAll(".text-field").forEach(field -> field.fireEvent(new ActionEvent()));
      table.edit(-1, null);
      try {
        // Any IllegalArgumentException from validation puts its message in the help label and
        // leaves the dialog open with the rows unchanged.
        result.add(toBody(rows, source.systemData()));
        stage.close();
      } catch (final IllegalArgumentException ex) {
        help.setText(ex.getMessage());
      }
    });
    final var header = new VBox(6, new Label("Visual schema builder"),
        new Label("Use system-neutral fields. Formula fields must use the number type."));
    header.setPadding(new Insets(12));
    final var footer = new VBox(8, help,
        new HBox(8, add, remove, up, down, cancel, save));
    footer.setPadding(new Insets(12));
    final var root = new BorderPane(table);
    root.setTop(header);
    root.setBottom(footer);
    BorderPane.setMargin(table, new Insets(0, 12, 0, 12));
    stage.setScene(new Scene(root, 1120, 650));
    stage.showAndWait();
    return result.stream().findFirst();
  }

  private static Button action(final String label, final Runnable command) {
    final var button = new Button(label);
    button.setMinHeight(44);
    button.setOnAction(event -> command.run());
    return button;
  }

  /**
   * Swaps the selected row with its neighbour and keeps it selected. For example, with five rows,
   * "Move down" on index 2 removes the row and reinserts it at 3. "Move up" on index 0 gives
   * target −1 and does nothing, as does having no selection (index −1).
   */
  private static void move(final ObservableList<FieldRow> rows, final TableView<FieldRow> table,
      final int offset) {
    final var selected = table.getSelectionModel().getSelectedItem();
    final var index = rows.indexOf(selected);
    final var target = index + offset;
    if (index < 0 || target < 0 || target >= rows.size()) {
      return;
    }
    rows.remove(index);
    rows.add(target, selected);
    table.getSelectionModel().select(target);
  }

  /**
   * The value factory returns the row's own property, so cells show its current value. Commits go
   * through the setter, which stores "" instead of null.
   */
  private static TableColumn<FieldRow, String> textColumn(final String title,
      final Function<FieldRow, SimpleStringProperty> property,
      final BiConsumer<FieldRow, String> setter, final double width) {
    final TableColumn<FieldRow, String> column = new TableColumn<>(title);
    column.setPrefWidth(width);
    column.setCellValueFactory(cell -> property.apply(cell.getValue()));
    column.setCellFactory(TextFieldTableCell.forTableColumn());
    column.setOnEditCommit(event -> setter.accept(event.getRowValue(), event.getNewValue()));
    return column;
  }

  /**
   * The three choices are lowercase names that toBody upper-cases to look up the matching field
   * kind.
   */
  private static TableColumn<FieldRow, String> typeColumn() {
    final TableColumn<FieldRow, String> column = new TableColumn<>("Type");
    column.setPrefWidth(100);
    column.setCellValueFactory(cell -> cell.getValue().typeProperty());
    column.setCellFactory(ComboBoxTableCell.forTableColumn("number", "text", "boolean"));
    column.setOnEditCommit(event -> event.getRowValue().setType(event.getNewValue()));
    return column;
  }

  /**
   * There is no commit handler. The check box writes straight into the row property returned by
   * the value factory.
   */
  private static TableColumn<FieldRow, Boolean> checkColumn(final String title,
      final Function<FieldRow, SimpleBooleanProperty> property) {
    final TableColumn<FieldRow, Boolean> column = new TableColumn<>(title);
    column.setPrefWidth(90);
    column.setCellValueFactory(cell -> property.apply(cell.getValue()));
    column.setCellFactory(CheckBoxTableCell.forTableColumn(column));
    column.setEditable(true);
    return column;
  }

  /**
   * Checks rows in table order and stops at the first row that fails, with a message meant for the
   * user. The table index becomes each field's position, so moving rows renumbers them 0 to n−1.
   */
  private static WorkspaceDtos.SchemaTemplateBody toBody(final List<FieldRow> rows,
      final Map<String, Object> systemData) {
    if (rows.isEmpty()) {
      throw new IllegalArgumentException("A template needs at least one field.");
    }
    final Set<String> keys = new LinkedHashSet<>();
    final List<WorkspaceDtos.SheetFieldDefinition> fields = new ArrayList<>();
    for (var index = 0; index < rows.size(); index++) {
      final var row = rows.get(index);
      final var key = row.key().strip();
      final var label = row.label().strip();
      final var section = row.section().strip();
      // A key must be 1 to 64 characters, start with a lowercase letter, and then use only
      // lowercase letters, digits, "_", "." or "-". "hp" passes, while "HP" or "2hp" fail. Keys
      // are compared after stripping, so " hp" and "hp" count as duplicates.
      if (!key.matches("^[a-z][a-z0-9_.-]{0,63}$") || !keys.add(key)) {
        throw new IllegalArgumentException("Every field needs a unique canonical key.");
      }
      if (label.isEmpty() || section.isEmpty()) {
        throw new IllegalArgumentException("Every field needs a label and section.");
      }
      final var kind = WorkspaceDtos.SheetFieldKind.valueOf(row.type().toUpperCase(Locale.ROOT));
      Long defaultNumber = null;
      String defaultText = null;
      Boolean defaultBoolean = null;
      try {
        switch (kind) {
          // Only the default for the row's kind is set, and the other two stay null. A number
          // default is stripped and parsed as a long, so "" or "1.5" is rejected. A text default
          // is kept unstripped. A boolean default accepts only "true" or "false" in any case.
          case NUMBER -> defaultNumber = Long.parseLong(row.defaultValue().strip());
          case TEXT -> defaultText = row.defaultValue();
          case BOOLEAN -> {
            final var value = row.defaultValue().strip();
            if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
              throw new IllegalArgumentException("Boolean defaults must be true or false.");
            }
            defaultBoolean = Boolean.parseBoolean(value);
          }
        }
      } catch (final NumberFormatException ex) {
        throw new IllegalArgumentException("Number defaults must be whole numbers.");
      }
      // Formulas are allowed only on number fields, and an empty formula is stored as null rather
      // than "".
      final var formula = row.formula().strip();
      if (!formula.isEmpty() && kind != WorkspaceDtos.SheetFieldKind.NUMBER) {
        throw new IllegalArgumentException("Only number fields can have formulas.");
      }
      fields.add(new WorkspaceDtos.SheetFieldDefinition(key, label, section, index, kind,
          defaultNumber, defaultText, defaultBoolean, formula.isEmpty() ? null : formula,
          row.quickAction(), row.playerEditable()));
    }
    return new WorkspaceDtos.SchemaTemplateBody(fields, systemData);
  }

  /**
   * Mutable table row that holds one field as strings, so invalid input can be typed and only
   * rejected on save.
   */
  private static final class FieldRow {
    private final SimpleStringProperty key;
    private final SimpleStringProperty label;
    private final SimpleStringProperty section;
    private final SimpleStringProperty type;
    private final SimpleStringProperty defaultValue;
    private final SimpleStringProperty formula;
    private final SimpleBooleanProperty quickAction;
    private final SimpleBooleanProperty playerEditable;

    /**
     * A new row uses its key as the label, the section "General", the type number with default
     * "0", no quick action, and player editing on.
     */
    FieldRow(final String key) {
      this(key, key, "General", "number", "0", "", false, true);
    }

    /**
     * Reads only the default that matches the field's kind and turns it into text. A null formula
     * becomes "".
     */
    FieldRow(final WorkspaceDtos.SheetFieldDefinition field) {
      this(field.key(), field.label(), field.section(), field.kind().name().toLowerCase(Locale.ROOT),
          switch (field.kind()) {
            case NUMBER -> Long.toString(field.defaultNumber());
            case TEXT -> field.defaultText();
            case BOOLEAN -> Boolean.toString(field.defaultBoolean());
          }, field.formula() == null ? "" : field.formula(), field.quickAction(),
          field.playerEditable());
    }

    FieldRow(final String key, final String label, final String section, final String type,
        final String defaultValue, final String formula, final boolean quickAction,
        final boolean playerEditable) {
      this.key = new SimpleStringProperty(key);
      this.label = new SimpleStringProperty(label);
      this.section = new SimpleStringProperty(section);
      this.type = new SimpleStringProperty(type);
      this.defaultValue = new SimpleStringProperty(defaultValue);
      this.formula = new SimpleStringProperty(formula);
      this.quickAction = new SimpleBooleanProperty(quickAction);
      this.playerEditable = new SimpleBooleanProperty(playerEditable);
    }

    SimpleStringProperty keyProperty() {
      return key;
    }

    SimpleStringProperty labelProperty() {
      return label;
    }

    SimpleStringProperty sectionProperty() {
      return section;
    }

    SimpleStringProperty typeProperty() {
      return type;
    }

    SimpleStringProperty defaultValueProperty() {
      return defaultValue;
    }

    SimpleStringProperty formulaProperty() {
      return formula;
    }

    SimpleBooleanProperty quickActionProperty() {
      return quickAction;
    }

    SimpleBooleanProperty playerEditableProperty() {
      return playerEditable;
    }

    String key() {
      return key.get();
    }

    String label() {
      return label.get();
    }

    String section() {
      return section.get();
    }

    String type() {
      return type.get();
    }

    String defaultValue() {
      return defaultValue.get();
    }

    String formula() {
      return formula.get();
    }

    boolean quickAction() {
      return quickAction.get();
    }

    boolean playerEditable() {
      return playerEditable.get();
    }

    void setKey(final String value) {
      key.set(value == null ? "" : value);
    }

    void setLabel(final String value) {
      label.set(value == null ? "" : value);
    }

    void setSection(final String value) {
      section.set(value == null ? "" : value);
    }

    void setType(final String value) {
      // A null type falls back to "number", so toBody can always look up a kind.
      type.set(value == null ? "number" : value);
    }

    void setDefaultValue(final String value) {
      defaultValue.set(value == null ? "" : value);
    }

    void setFormula(final String value) {
      formula.set(value == null ? "" : value);
    }
  }
}
