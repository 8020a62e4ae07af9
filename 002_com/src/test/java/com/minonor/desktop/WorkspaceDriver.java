package com.minonor.desktop;

import com.minonor.client.core.AuthSession;
import com.minonor.client.core.ServerProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Opens the workspace as MinoNorApplication does (headless, Monocle) and drives its controls. */
final class WorkspaceDriver implements AutoCloseable {
  private static boolean platformStarted;
  private final MinoNorApplication application = new MinoNorApplication();
  private Stage stage;

  static WorkspaceDriver open() {
    System.setProperty("minonor.developmentTools", "true");
    synchronized (WorkspaceDriver.class) {
      if (!platformStarted) {
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
        platformStarted = true;
      }
    }
    final var driver = new WorkspaceDriver();
    driver.stage = fx(() -> {
      final var window = new Stage();
      driver.application.start(window);
      return window;
    });
    driver.waitFor(() -> "MinoNor · Campaign Workspace".equals(driver.stage.getTitle()), "workspace");
    return driver;
  }

  static <T> T fx(final Callable<T> action) {
    if (Platform.isFxApplicationThread()) {
      try {
        return action.call();
      } catch (final Exception failure) {
        throw new AssertionError(failure);
      }
    }
    final var result = new CompletableFuture<T>();
    Platform.runLater(() -> {
      try {
        result.complete(action.call());
      } catch (final Throwable failure) {
        result.completeExceptionally(failure);
      }
    });
    try {
      return result.get(20, TimeUnit.SECONDS);
    } catch (final Exception failure) {
      throw new AssertionError(failure);
    }
  }

  /** The controller that MinoNorApplication loaded with the workspace. */
  AppController controller() {
    return fx(() -> {
      final var controllerField = MinoNorApplication.class.getDeclaredField("controller");
      controllerField.setAccessible(true);
      return (AppController) controllerField.get(application);
    });
  }

  /** The controller's {@code @FXML} field of that fx:id, whether or not it is in the scene now. */
  @SuppressWarnings("unchecked")
  <T> T node(final String id) {
    final AppController controller = controller();
    return fx(() -> {
      final var field = AppController.class.getDeclaredField(id);
      field.setAccessible(true);
      return (T) field.get(controller);
    });
  }

  String text(final String id) {
    final Object found = node(id);
    return fx(() -> found instanceof Label label ? label.getText() : ((TextInputControl) found).getText());
  }

  boolean visible(final String id) {
    final Node found = node(id);
    return fx(() -> found.getScene() != null && found.isVisible());
  }

  void type(final String id, final String value) {
    final TextInputControl field = node(id);
    fx(() -> {
      field.setText(value);
      return null;
    });
  }

  /** Fires a control, found by id or by its text, without waiting: its handler may open a modal dialog. */
  void click(final String idOrText) {
    final ButtonBase control = fx(() -> {
      try {
        return (ButtonBase) node(idOrText);
      } catch (final AssertionError noSuchField) {
        return find(stage.getScene().getRoot(), idOrText);
      }
    });
    if (control == null) {
      throw new AssertionError("No control " + idOrText);
    }
    Platform.runLater(control::fire);
  }

  /** The button with that text inside a node, or null. */
  static ButtonBase find(final Node node, final String text) {
    if (node instanceof ButtonBase button && text.equals(button.getText())) {
      return button;
    }
    if (node instanceof Parent parent) {
      for (final Node child : parent.getChildrenUnmodifiable()) {
        final ButtonBase found = find(child, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Answers the showing dialog: fills its text field or picks the choice, then presses the button. */
  void answer(final String value, final String button) {
    waitFor(() -> dialog() != null, "a dialog");
    final DialogPane answered = dialog();
    fx(() -> {
      final DialogPane pane = answered;
      if (value != null) {
        final Node field = pane.lookup(".text-input");
        if (field instanceof TextInputControl input) {
          input.setText(value);
        } else {
          @SuppressWarnings("unchecked")
          final ComboBox<Object> choice = (ComboBox<Object>) pane.lookup(".combo-box");
          choice.setValue(choice.getItems().stream().filter(item -> item.toString().contains(value))
              .findFirst().orElseThrow(() -> new AssertionError("No choice " + value)));
        }
      }
      final List<ButtonType> types = new ArrayList<>(pane.getButtonTypes());
      final ButtonType pressed = types.stream().filter(type -> button == null
          ? type.getButtonData().isDefaultButton() || type == ButtonType.OK
          : type.getText().equals(button)).findFirst().orElseThrow();
      Platform.runLater(() -> ((Button) pane.lookupButton(pressed)).fire());
      return null;
    });
    waitFor(() -> answered.getScene() == null || !answered.getScene().getWindow().isShowing(),
        "the dialog to close");
  }

  static DialogPane dialog() {
    return fx(() -> Window.getWindows().stream().filter(Window::isShowing)
        .map(window -> window.getScene().getRoot())
        .filter(DialogPane.class::isInstance).map(DialogPane.class::cast)
        .findFirst().orElse(null));
  }

  /** Waits for a dialog and returns its header and content text. */
  String awaitDialog() {
    waitFor(() -> dialog() != null, "a dialog");
    return dialogText();
  }

  /** The showing dialog's text, for alerts the workspace raises. */
  static String dialogText() {
    return fx(() -> {
      final DialogPane pane = dialog();
      return pane == null ? null : pane.getHeaderText() + " " + pane.getContentText();
    });
  }

  void waitFor(final BooleanSupplier condition, final String what) {
    final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
    while (!fx(condition::getAsBoolean)) {
      if (System.nanoTime() > deadline) {
        throw new AssertionError("Timed out waiting for " + what + "; window: " + stage.getTitle()
            + "; status: " + text("statusText") + "; dialog: " + dialogText());
      }
      try {
        Thread.sleep(50);
      } catch (final InterruptedException interrupted) {
        Thread.currentThread().interrupt();
        throw new AssertionError(interrupted);
      }
    }
  }

  void waitForStatus(final String fragment) {
    waitFor(() -> text("statusText").contains(fragment), "status \"" + fragment + "\"");
  }

  /** Development sign-in through the development tools pane: discover, pick an identity, connect. */
  void signIn(final String serverUrl, final String secret, final String displayName) {
    type("serverUrl", serverUrl);
    type("bootstrapSecret", secret);
    click("Discover identities");
    waitForStatus("Found ");
    fx(() -> {
      @SuppressWarnings("unchecked")
      final ComboBox<Object> identities = (ComboBox<Object>) node("identityChoice");
      identities.setValue(identities.getItems().stream()
          .filter(user -> user.toString().contains(displayName)).findFirst().orElseThrow());
      return null;
    });
    type("bootstrapSecret", secret);
    click("Connect");
    waitFor(() -> "CONNECTED".equals(text("connectionBadge")), "the signed-in shell");
    settled();
  }

  /** Starts recording every status the workspace shows, since later loads quickly replace some. */
  List<String> recordStatuses() {
    final List<String> shown = new CopyOnWriteArrayList<>();
    final Label status = node("statusText");
    fx(() -> {
      status.textProperty().addListener((property, old, now) -> shown.add(now));
      return null;
    });
    return shown;
  }

  /** Waits until a recorded status contains the fragment, and returns that status. */
  String seen(final List<String> shown, final String fragment) {
    waitFor(() -> shown.stream().anyMatch(status -> status.contains(fragment)),
        "status \"" + fragment + "\" among " + shown);
    return shown.stream().filter(status -> status.contains(fragment)).findFirst().orElseThrow();
  }

  /** Another client's development session, by display name, through the first commit's own transport. */
  static AuthSession developmentSession(final JdkDurableTransport transport, final ServerProfile profile,
      final String secret, final String displayName) {
    final var user = transport.listDevelopmentUsers(profile, secret.toCharArray()).join().stream()
        .filter(found -> found.displayName().equals(displayName)).findFirst().orElseThrow();
    return transport.createDevelopmentSession(profile, user, secret.toCharArray()).join();
  }

  /** Waits until live updates are reconciled and no request is pending, so no late load moves the view. */
  void settled() {
    try {
      Thread.sleep(300);
    } catch (final InterruptedException interrupted) {
      throw new AssertionError(interrupted);
    }
    waitFor(() -> !this.<Boolean>node("realtimeReconciling") && this.<Integer>node("pendingOperations") == 0,
        "a settled workspace");
  }

  @Override
  public void close() {
    fx(() -> {
      application.stop();
      List.copyOf(Window.getWindows()).forEach(window -> ((Stage) window).close());
      return null;
    });
  }

  // Social dock (issue 14): labels, list rows, double-clicks, menus, row context menus, drags and keys.

  String label(final String id) {
    final Labeled found = node(id);
    return fx(found::getText);
  }

  /** Selects the first row whose item's text contains the fragment, once listed and the list was not replaced for 0.4 s. */
  void select(final String listId, final String fragment) {
    final ListView<Object> list = node(listId);
    final Object[] items = {null};
    final long[] since = {0};
    waitFor(() -> {
      if (list.getItems() != items[0]) {
        items[0] = list.getItems();
        since[0] = System.nanoTime();
      }
      return row(list, fragment) != null && System.nanoTime() - since[0] > TimeUnit.MILLISECONDS.toNanos(400);
    }, fragment + " in " + listId);
    fx(() -> {
      list.getSelectionModel().select(row(list, fragment));
      return null;
    });
  }

  private static Object row(final ListView<Object> list, final String fragment) {
    return list.getItems().stream().filter(item -> item.toString().contains(fragment)).findFirst().orElse(null);
  }

  void doubleClick(final String listId, final String fragment) {
    select(listId, fragment);
    final Node list = node(listId);
    Platform.runLater(() -> list.fireEvent(mouse(MouseEvent.MOUSE_CLICKED, 0, 2)));
  }

  /** Presses a node at one screen x and drags it to another. */
  void drag(final String id, final double fromX, final double toX) {
    final Node found = node(id);
    fx(() -> {
      found.fireEvent(mouse(MouseEvent.MOUSE_PRESSED, fromX, 1));
      found.fireEvent(mouse(MouseEvent.MOUSE_DRAGGED, toX, 1));
      return null;
    });
  }

  private static MouseEvent mouse(final javafx.event.EventType<MouseEvent> type, final double screenX,
      final int clicks) {
    return new MouseEvent(type, 0, 0, screenX, 0, MouseButton.PRIMARY, clicks, false, false, false, false,
        true, false, false, true, false, true, null);
  }

  void key(final KeyCode code) {
    fx(() -> {
      stage.getScene().getRoot().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false,
          false, false));
      return null;
    });
  }

  /** Fires the button with that text in the row just below a list (several lists share button labels). */
  void clickBelow(final String listId, final String text) {
    final Node list = node(listId);
    final ButtonBase found = fx(() -> {
      final List<Node> siblings = list.getParent().getChildrenUnmodifiable();
      return find(siblings.get(siblings.indexOf(list) + 1), text);
    });
    Platform.runLater(found::fire);
  }

  /** Fires an item of a menu button, without waiting. */
  void menu(final String menuButtonId, final String text) {
    final MenuButton button = node(menuButtonId);
    fire(fx(button::getItems), text);
  }

  /** Fires an item of the context menu of the list row whose item's text contains the fragment. */
  void rowMenu(final String listId, final String fragment, final String text) {
    select(listId, fragment);
    final ListView<Object> list = node(listId);
    waitFor(() -> {
      if (cell(list, fragment) != null) {
        return true;
      }
      list.scrollTo(row(list, fragment));
      list.refresh();
      return false;
    }, "the row " + fragment);
    fire(fx(() -> cell(list, fragment).getContextMenu().getItems()), text);
  }

  private static ListCell<?> cell(final ListView<Object> list, final String fragment) {
    return list.lookupAll(".list-cell").stream().map(ListCell.class::cast)
        .filter(cell -> cell.getItem() != null && cell.getItem().toString().contains(fragment))
        .findFirst().orElse(null);
  }

  private static void fire(final List<MenuItem> items, final String text) {
    final MenuItem item = items.stream().filter(candidate -> text.equals(candidate.getText())).findFirst()
        .orElseThrow(() -> new AssertionError("No menu item " + text));
    Platform.runLater(item::fire);
  }
}
