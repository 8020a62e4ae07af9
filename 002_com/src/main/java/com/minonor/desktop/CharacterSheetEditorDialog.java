/*
 * Shows a modal grid that turns a character sheet's typed maps into one editable row per key, and
 * turns the rows back into a sheet body on Save. rows flattens the sheet into CellRow objects
 * sorted by key. edit binds those rows to a four-column TableView whose edit commits write through
 * CellRow setters. toBody checks every row and rebuilds the maps, copying template, inventory,
 * equipped and system data unchanged from the sheet passed in. An empty Optional means the user
 * cancelled or closed the window.
 */
package com.minonor.desktop;

import com.minonor.protocol.WorkspaceDtos;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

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
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/** Optional spreadsheet editor; every cell remains typed and server validation remains authoritative. */
final class CharacterSheetEditorDialog {
    /**
     * These are the choices in the Type combo box; toBody accepts exactly these four strings and
     * rejects any other.
     */
    private static final List<String> TYPES = List.of("number", "text", "boolean", "currency");
    private CharacterSheetEditorDialog() {}

    /**
     * Blocks until the window closes and returns the rebuilt sheet only if a Save succeeded. A
     * failed check keeps the window open and shows its message in the error label.
     */
    static Optional<WorkspaceDtos.CharacterSheetBody> edit(
            String characterName, WorkspaceDtos.CharacterSheetBody current) {
        Stage stage = new Stage();
        MinoNorApplication.applyIcon(stage);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle(characterName + " — Character sheet grid");
        // The grid and the Add and Remove handlers share this one observable list, so toBody sees
        // every added, removed and edited row.
        ObservableList<CellRow> rows = FXCollections.observableArrayList(rows(current));
        TableView<CellRow> grid = new TableView<>(rows);
        grid.setEditable(true);
        grid.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        grid.setAccessibleText("Spreadsheet-style character sheet. Columns are key, type, value, and formula.");
        TableColumn<CellRow, String> key = textColumn("Key", CellRow::key, CellRow::setKey);
        TableColumn<CellRow, String> type = new TableColumn<>("Type");
        // The combo box cell shows the live type property, and a chosen value reaches the row only
        // through the commit handler below.
        type.setCellValueFactory(row -> row.getValue().typeProperty());
        type.setCellFactory(ComboBoxTableCell.forTableColumn(FXCollections.observableArrayList(TYPES)));
        type.setOnEditCommit(event -> event.getRowValue().setType(event.getNewValue()));
        TableColumn<CellRow, String> value = textColumn("Value", CellRow::value, CellRow::setValue);
        TableColumn<CellRow, String> formula = textColumn("Formula (number only)", CellRow::formula, CellRow::setFormula);
        key.setPrefWidth(170);
        type.setPrefWidth(120);
        value.setPrefWidth(190);
        formula.setPrefWidth(300);
        grid.getColumns().add(key);
        grid.getColumns().add(type);
        grid.getColumns().add(value);
        grid.getColumns().add(formula);
        Label error = new Label("Use canonical keys such as agility or guard. Formulas are verified by the server on save.");
        error.setWrapText(true);
        Button add = new Button("Add row");
        add.setMinHeight(44);
        add.setOnAction(event -> {
            // Caps the grid at 200 rows; further clicks do nothing. The new key is numbered from
            // the row count, so with 3 rows it is field4, which can match an existing key and then
            // fail the uniqueness check on save.
            if (rows.size() < 200) {
                CellRow row = new CellRow("field" + (rows.size() + 1), "number", "0", "");
                rows.add(row);
                grid.getSelectionModel().select(row);
                grid.scrollTo(row);
            }
        });
        Button remove = new Button("Remove row");
        remove.setMinHeight(44);
        remove.setOnAction(event -> rows.remove(grid.getSelectionModel().getSelectedItem()));
        Button cancel = new Button("Cancel");
        cancel.setMinHeight(44);
        cancel.setOnAction(event -> stage.close());
        Button save = new Button("Save sheet");
        save.setMinHeight(44);
        // A lambda cannot assign a local variable, so the save handler writes into this list and
        // edit reads its first element after showAndWait returns.
        java.util.List<WorkspaceDtos.CharacterSheetBody> result = new java.util.ArrayList<>(1);
        save.setOnAction(event -> {
            // Fires an action on every text field still open for editing so TextFieldTableCell
            // commits the typed text before the rows are read, and then edit(-1, null) ends any
            // edit that is left.
            grid.lookupAll(".text-field").forEach(field -> field.fireEvent(new ActionEvent()));
            grid.edit(-1, null);
            try {
                // toBody throws on the first bad row, and its message replaces the hint text;
                // nothing is added to result, so the window stays open for correction.
                result.add(toBody(rows, current));
                stage.close();
            } catch (IllegalArgumentException ex) {
                error.setText(ex.getMessage());
            }
        });
        HBox actions = new HBox(8, add, remove, cancel, save);
        VBox top = new VBox(6, new Label("Optional spreadsheet editor"), new Label("Each row is typed; formulas never execute on the client."));
        top.setPadding(new Insets(12));
        VBox bottom = new VBox(8, error, actions);
        bottom.setPadding(new Insets(12));
        BorderPane root = new BorderPane(grid);
        root.setTop(top);
        root.setBottom(bottom);
        BorderPane.setMargin(grid, new Insets(0, 12, 0, 12));
        stage.setScene(new Scene(root, 920, 640));
        stage.showAndWait();
        return result.stream().findFirst();
    }

    /**
     * Builds a text-editable column bound to one CellRow property; the CellRow setter turns a null
     * commit into an empty string.
     */
    private static TableColumn<CellRow, String> textColumn(
            String title, java.util.function.Function<CellRow, SimpleStringProperty> property,
            java.util.function.BiConsumer<CellRow, String> setter) {
        TableColumn<CellRow, String> column = new TableColumn<>(title);
        column.setCellValueFactory(row -> property.apply(row.getValue()));
        column.setCellFactory(TextFieldTableCell.forTableColumn());
        column.setOnEditCommit(event -> setter.accept(event.getRowValue(), event.getNewValue()));
        return column;
    }

    /**
     * The order of puts decides which type wins for a key. Numbers go in first with their formula,
     * formula-only keys get a "0" placeholder through putIfAbsent, and text, boolean and currency
     * entries then overwrite any row with the same key. Example: key gold present in both values
     * and currencies becomes a single currency row, and its number is dropped.
     */
    private static java.util.List<CellRow> rows(WorkspaceDtos.CharacterSheetBody sheet) {
        Map<String, CellRow> rows = new LinkedHashMap<>();
        sheet.values().forEach((key, value) -> rows.put(key,
                new CellRow(key, "number", Long.toString(value), sheet.formulas().getOrDefault(key, ""))));
        sheet.formulas().forEach((key, formula) -> rows.putIfAbsent(key, new CellRow(key, "number", "0", formula)));
        sheet.textValues().forEach((key, value) -> rows.put(key, new CellRow(key, "text", value, "")));
        sheet.booleanValues().forEach((key, value) -> rows.put(key, new CellRow(key, "boolean", Boolean.toString(value), "")));
        sheet.currencies().forEach((key, value) -> rows.put(key, new CellRow(key, "currency", Long.toString(value), "")));
        return rows.values().stream().sorted(Comparator.comparing(CellRow::keyValue)).toList();
    }

    /**
     * A number row that has a formula keeps only the formula and discards its value. For example,
     * guard with value 5 and formula agility*2 ends up only in formulas. Each row's stripped key
     * must start with a lowercase letter, followed by at most 63 lowercase letters, digits,
     * underscores, dots or hyphens.
     */
    private static WorkspaceDtos.CharacterSheetBody toBody(
            java.util.List<CellRow> rows, WorkspaceDtos.CharacterSheetBody existing) {
        Map<String, Long> values = new LinkedHashMap<>();
        Map<String, String> texts = new LinkedHashMap<>();
        Map<String, Boolean> booleans = new LinkedHashMap<>();
        Map<String, String> formulas = new LinkedHashMap<>();
        Map<String, Long> currencies = new LinkedHashMap<>();
        Set<String> keys = new HashSet<>();
        for (CellRow row : rows) {
            String key = row.keyValue().strip();
            // keys.add returns false for a repeated key, so the second row with that key fails.
            if (!key.matches("^[a-z][a-z0-9_.-]{0,63}$") || !keys.add(key)) {
                throw new IllegalArgumentException("Every row needs a unique canonical key.");
            }
            String type = row.typeValue();
            String value = row.valueValue();
            String formula = row.formulaValue().strip();
            try {
            switch (type) {
                case "number" -> {
                    // A blank or non-integer value such as 3.5 makes parseLong throw
                    // NumberFormatException, which the catch below turns into a readable message.
                    if (formula.isEmpty()) values.put(key, Long.parseLong(value.strip()));
                    else formulas.put(key, formula);
                }
                case "text" -> {
                    if (!formula.isEmpty()) throw new IllegalArgumentException("Text rows cannot contain formulas.");
                    texts.put(key, value);
                }
                case "boolean" -> {
                    // The comparison ignores case, so TRUE saves as true, but the value is not
                    // stripped, so " true" is rejected.
                    if (!formula.isEmpty() || (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false"))) {
                        throw new IllegalArgumentException("Boolean rows use true or false and cannot contain formulas.");
                    }
                    booleans.put(key, Boolean.parseBoolean(value));
                }
                case "currency" -> {
                    if (!formula.isEmpty()) throw new IllegalArgumentException("Currency rows cannot contain formulas.");
                    currencies.put(key, Long.parseLong(value.strip()));
                }
                default -> throw new IllegalArgumentException("Choose a supported row type.");
            }
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Number and currency values must be whole numbers.");
            }
        }
        // The limit is checked only after every row passes, so 51 otherwise valid formula rows
        // still fail.
        if (formulas.size() > 50) throw new IllegalArgumentException("A sheet supports at most 50 formulas.");
        return new WorkspaceDtos.CharacterSheetBody(
                existing.templateResourceId(), values, texts, booleans, formulas,
                currencies, existing.inventory(), existing.equipped(), existing.systemData());
    }

    /**
     * Mutable row model with one string property per column. The setters replace a null with an
     * empty string, or with "number" for the type.
     */
    static final class CellRow {
        private final SimpleStringProperty key, type, value, formula;
        CellRow(String key, String type, String value, String formula) {
            this.key = new SimpleStringProperty(key);
            this.type = new SimpleStringProperty(type);
            this.value = new SimpleStringProperty(value);
            this.formula = new SimpleStringProperty(formula);
        }
        SimpleStringProperty key() { return key; }
        SimpleStringProperty typeProperty() { return type; }
        SimpleStringProperty value() { return value; }
        SimpleStringProperty formula() { return formula; }
        String keyValue() { return key.get(); }
        String typeValue() { return type.get(); }
        String valueValue() { return value.get(); }
        String formulaValue() { return formula.get(); }
        void setKey(String value) { key.set(value == null ? "" : value); }
        void setType(String value) { type.set(value == null ? "number" : value); }
        void setValue(String next) { value.set(next == null ? "" : next); }
        void setFormula(String next) { formula.set(next == null ? "" : next); }
    }
}
