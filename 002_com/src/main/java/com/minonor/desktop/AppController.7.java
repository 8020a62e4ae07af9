package com.minonor.desktop;
import com.minonor.client.core.AuthSession;
import com.minonor.client.core.DurableTransport;
import com.minonor.client.core.ServerProfile;
import com.minonor.client.core.WorkspaceTransport;
import com.minonor.domain.Campaign;
import com.minonor.protocol.WorkspaceDtos;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ListView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.HBox;

public final class AppController implements AutoCloseable {
  private final DurableTransport durable = platformTransport;
  private final WorkspaceTransport workspace = platformTransport;
  private final ObservableList<Campaign> campaigns = FXCollections.observableArrayList();
  private ServerProfile profile;
  private AuthSession session;
  private List<WorkspaceDtos.WorkspaceResource> workspaceResourceCache = List.of();

  @FXML private Button communityAdminButton;
  @FXML private ListView<Campaign> campaignList;
  @FXML private Button navCommunityButton;
  @FXML private HBox utilityDock;

  private void loadCampaigns() {
    onFx(durable.listCampaigns(profile, session), loaded -> {
      campaigns.setAll(loaded);
      renderWorkspaceState();
      if (!loaded.isEmpty()) campaignList.getSelectionModel().select(0);
      setStatus(loaded.isEmpty() ? "No campaigns yet." : "Campaigns synchronized.");
    });
    onFx(workspace.getSocialSnapshot(profile, session), this::renderSocialSnapshot);
    refreshGlobalSocial();
    onFx(workspace.getAdvancedStatus(profile, session), status -> {
      communityAdminButton.setManaged(status.available());
      communityAdminButton.setVisible(status.available());
    });
  }

  @FXML private void browseCommunity() {
    if (!ready()) return;
    hideNavigationOverlay(false);
    selectNavigationButton(navCommunityButton);
    var filters = new TextInputDialog();
    filters.setTitle("Community library");
    filters.setHeaderText("Browse immutable approved resources");
    filters.setContentText("Optional search");
    var query = filters.showAndWait().map(String::strip).orElse(null);
    if (query == null) return;
    onFx(workspace.listPublicCommunity(profile, query, null, 50), page -> {
      var choices = page.items().stream().map(PublicCommunityChoice::new).toList();
      if (choices.isEmpty()) {
        showMessage("Community library", "No approved resources match that search.");
        return;
      }
      var choice = new ChoiceDialog<>(choices.get(0), choices);
      choice.setTitle("Community library");
      choice.setHeaderText("Approved, immutable resources");
      choice.setContentText("Resource");
      choice.showAndWait().ifPresent(selected -> {
        var report = new ButtonType("Report resource");
        var details = new Alert(Alert.AlertType.INFORMATION,
            selected.entry().summary() + "\n\nVersion " + selected.entry().version()
                + " · SHA-256 " + selected.entry().contentDigest(), report, ButtonType.CLOSE);
        details.setTitle(selected.entry().title());
        details.setHeaderText("Immutable approved resource");
        if (details.showAndWait().orElse(ButtonType.CLOSE) == report) {
          reportCommunityEntry(selected.entry());
        }
      });
    });
  }

  private void reportCommunityEntry(WorkspaceDtos.PublicCommunityEntry entry) {
    if (!durableWorkspaceReady("Community report")) return;
    var category = new ChoiceDialog<>(WorkspaceDtos.CommunityReportCategory.OTHER,
        WorkspaceDtos.CommunityReportCategory.values());
    category.setTitle("Report community resource");
    category.setHeaderText("Reports are private to the curation team");
    category.setContentText("Category");
    var selected = category.showAndWait().orElse(null);
    if (selected == null) return;
    var details = new TextInputDialog();
    details.setTitle("Report details");
    details.setHeaderText("Describe the rights, safety, malware, or privacy concern");
    details.setContentText("Details");
    var text = details.showAndWait().map(String::strip).orElse("");
    if (text.length() < 10) {
      showMessage("Details required", "Enter at least ten characters.");
      return;
    }
    onFx(workspace.reportCommunityEntry(profile, session, entry.id(),
            new WorkspaceDtos.CommunityReportCreate(selected, text)),
        report -> setStatus("Community report submitted · " + shortId(report.id()) + "."));
  }

  @FXML private void publishCommunityResource() {
    if (!ready() || !durableWorkspaceReady("Community publication")) return;
    var eligible = workspaceResourceCache.stream()
        .filter(resource -> communityType(resource.kind()) != null).map(ResourceChoice::new).toList();
    if (eligible.isEmpty()) {
      showMessage("Nothing to publish", "Create an item, shop, loot table, map, sheet template, encounter, or handout first.");
      return;
    }
    var resourceChoice = new ChoiceDialog<>(eligible.get(0), eligible);
    resourceChoice.setTitle("Publish to community");
    resourceChoice.setHeaderText("Choose an original system-neutral resource");
    resourceChoice.setContentText("Resource");
    var selected = resourceChoice.showAndWait().orElse(null);
    if (selected == null) return;
    var summary = new TextInputDialog();
    summary.setTitle("Community summary");
    summary.setHeaderText("Describe the resource without campaign spoilers");
    summary.setContentText("Summary");
    var summaryText = summary.showAndWait().map(String::strip).orElse("");
    if (summaryText.length() < 10) { showMessage("Summary required", "Enter at least ten characters."); return; }
    var source = new TextInputDialog("I created every part of this resource.");
    source.setTitle("Rights attestation");
    source.setHeaderText("Confirm the source and your authority to publish");
    source.setContentText("Source statement");
    var sourceText = source.showAndWait().map(String::strip).orElse("");
    if (sourceText.length() < 10) return;
    var license = new TextInputDialog("Permission granted for MinoNor community publication.");
    license.setTitle("Publication permission");
    license.setHeaderText("State the publication permission");
    license.setContentText("License statement");
    var licenseText = license.showAndWait().map(String::strip).orElse("");
    if (licenseText.length() < 3) return;
    var resource = selected.resource();
    var manifest = Map.<String, Object>of(
        "description", summaryText,
        "tags", List.of(),
        "systemData", Map.of("sourceKind", resource.kind().name().toLowerCase(Locale.ROOT),
            "body", resource.body()));
    var submission = new WorkspaceDtos.CommunitySubmission(resource.title(), summaryText,
        communityType(resource.kind()), "en", "", "1.0.0", manifest,
        new WorkspaceDtos.RightsAttestation(true, sourceText, licenseText));
    onFx(workspace.submitCommunityEntry(profile, session, submission),
        entry -> setStatus("Community submission sent for review · " + shortId(entry.id()) + "."));
  }

  @FXML private void showMyCommunitySubmissions() {
    if (!ready()) return;
    onFx(workspace.listMyCommunitySubmissions(profile, session, 100), page -> {
      var choices = page.items().stream().map(CommunityChoice::new).toList();
      if (choices.isEmpty()) {
        showMessage("My submissions", "You have not submitted a community resource yet.");
        return;
      }
      var choice = new ChoiceDialog<>(choices.get(0), choices);
      choice.setTitle("My community submissions");
      choice.setHeaderText("Publication and review state are shown independently");
      choice.setContentText("Submission");
      var selected = choice.showAndWait().orElse(null);
      if (selected == null) return;
      var correction = new ButtonType("Submit correction");
      var details = new Alert(Alert.AlertType.INFORMATION,
          selected.entry().summary() + "\n\nSubmission version " + selected.entry().submissionVersion(),
          correction, ButtonType.CLOSE);
      details.setTitle(selected.entry().title());
      details.setHeaderText(selected.toString());
      if (details.showAndWait().orElse(ButtonType.CLOSE) == correction) {
        reviseCommunityResource(selected.entry());
      }
    });
  }

  private void reviseCommunityResource(WorkspaceDtos.CommunityEntry existing) {
    if (!durableWorkspaceReady("Community correction")) return;
    var eligible = workspaceResourceCache.stream()
        .filter(resource -> communityType(resource.kind()) != null).map(ResourceChoice::new).toList();
    if (eligible.isEmpty()) {
      showMessage("Nothing to revise from", "Create or open the corrected campaign resource first.");
      return;
    }
    var resourceChoice = new ChoiceDialog<>(eligible.get(0), eligible);
    resourceChoice.setTitle("Submit correction");
    resourceChoice.setHeaderText("Choose the corrected original resource");
    resourceChoice.setContentText("Resource");
    var selected = resourceChoice.showAndWait().orElse(null);
    if (selected == null) return;
    var version = new TextInputDialog(nextPatchVersion(existing.submissionVersion()));
    version.setTitle("Correction version");
    version.setHeaderText("Approved versions are immutable");
    version.setContentText("Semantic version");
    var semanticVersion = version.showAndWait().map(String::strip).orElse("");
    if (!semanticVersion.matches("^(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)$")) {
      showMessage("Version required", "Enter a semantic version such as 1.1.2."); return;
    }
    var summary = new TextInputDialog(existing.summary());
    summary.setTitle("Correction summary");
    summary.setContentText("Spoiler-safe summary");
    var summaryText = summary.showAndWait().map(String::strip).orElse("");
    if (summaryText.length() < 10) return;
    var source = new TextInputDialog("I created every part of this correction.");
    source.setTitle("Rights attestation");
    source.setContentText("Source statement");
    var sourceText = source.showAndWait().map(String::strip).orElse("");
    if (sourceText.length() < 10) return;
    var license = new TextInputDialog("Permission granted for MinoNor community publication.");
    license.setTitle("Publication permission");
    license.setContentText("License statement");
    var licenseText = license.showAndWait().map(String::strip).orElse("");
    if (licenseText.length() < 3) return;
    var resource = selected.resource();
    var manifest = Map.<String, Object>of("description", summaryText, "tags", List.of(),
        "systemData", Map.of("sourceKind", resource.kind().name().toLowerCase(Locale.ROOT),
            "body", resource.body()));
    var submission = new WorkspaceDtos.CommunitySubmission(resource.title(), summaryText,
        communityType(resource.kind()), "en", "", semanticVersion, manifest,
        new WorkspaceDtos.RightsAttestation(true, sourceText, licenseText));
    onFx(workspace.reviseCommunityEntry(profile, session, existing.id(), submission),
        revised -> setStatus("Community correction sent for review · v" + revised.submissionVersion() + "."));
  }

  private static String nextPatchVersion(String version) {
    var parts = version.split("\\.");
    try {
      return parts[0] + "." + parts[1] + "." + (Integer.parseInt(parts[2]) + 1);
    } catch (RuntimeException ignored) {
      return "1.1.2";
    }
  }

  @FXML private void reviewCommunityQueue() {
    if (!ready()) return;
    var queues = new ChoiceDialog<>("Submission queue",
        List.of("Submission queue", "Community reports", "Direct-message reports"));
    queues.setTitle("Community administration");
    queues.setHeaderText("Current AZAS administrator status is checked before loading");
    queues.setContentText("Queue");
    var selectedQueue = queues.showAndWait().orElse(null);
    if (selectedQueue == null) return;
    if ("Community reports".equals(selectedQueue)) { reviewCommunityReports(); return; }
    if ("Direct-message reports".equals(selectedQueue)) { reviewDirectMessageReports(); return; }
    onFx(workspace.listCommunityReviewQueue(profile, session, 100), page -> {
      var choices = page.items().stream().map(CommunityChoice::new).toList();
      if (choices.isEmpty()) {
        showMessage("Community review", "No entries are awaiting or retaining curation state.");
        return;
      }
      var choice = new ChoiceDialog<>(choices.get(0), choices);
      choice.setTitle("Community review");
      choice.setHeaderText("Current AZAS administrator status is rechecked for every action");
      choice.setContentText("Entry");
      var selected = choice.showAndWait().orElse(null);
      if (selected == null) return;
      var actions = new ChoiceDialog<>(WorkspaceDtos.CommunityCurationAction.APPROVE,
          WorkspaceDtos.CommunityCurationAction.values());
      actions.setTitle("Curation action");
      actions.setContentText("Action");
      var action = actions.showAndWait().orElse(null);
      if (action == null) return;
      var reason = new TextInputDialog();
      reason.setTitle("Curation reason");
      reason.setHeaderText("This reason is retained in the audit history");
      reason.setContentText("Reason");
      var reasonText = reason.showAndWait().map(String::strip).orElse("");
      if (reasonText.length() < 10) return;
      requireRecentMfa(() -> onFx(workspace.curateCommunityEntry(profile, session, selected.entry().id(),
              new WorkspaceDtos.CommunityCuration(action, reasonText)),
          updated -> setStatus("Community entry " + updated.publicationStatus().name()
              .toLowerCase(Locale.ROOT) + ".")));
    });
  }

  private void reviewCommunityReports() {
    onFx(workspace.listCommunityReports(profile, session, null, 100), page -> {
      var choices = page.items().stream().map(CommunityReportChoice::new).toList();
      if (choices.isEmpty()) {
        showMessage("Community reports", "No community reports are available.");
        return;
      }
      var selector = new ChoiceDialog<>(choices.get(0), choices);
      selector.setTitle("Community reports");
      selector.setHeaderText("Report details are private to the curation team");
      selector.setContentText("Report");
      var selected = selector.showAndWait().orElse(null);
      if (selected == null) return;
      if (Set.of("resolved", "dismissed").contains(selected.report().status())) {
        showMessage("Report " + selected.report().status(),
            selected.report().details() + "\n\nDecision: " + selected.report().resolutionReason());
        return;
      }
      var actions = "open".equals(selected.report().status())
          ? List.of(WorkspaceDtos.CommunityReportDecisionAction.REVIEW,
          WorkspaceDtos.CommunityReportDecisionAction.RESOLVE,
          WorkspaceDtos.CommunityReportDecisionAction.DISMISS)
          : List.of(WorkspaceDtos.CommunityReportDecisionAction.RESOLVE,
          WorkspaceDtos.CommunityReportDecisionAction.DISMISS);
      var actionChoice = new ChoiceDialog<>(actions.get(0), actions);
      actionChoice.setTitle("Report decision");
      actionChoice.setHeaderText(selected.report().details());
      actionChoice.setContentText("Action");
      var action = actionChoice.showAndWait().orElse(null);
      if (action == null) return;
      var reason = new TextInputDialog();
      reason.setTitle("Audited decision reason");
      reason.setContentText("Reason");
      var reasonText = reason.showAndWait().map(String::strip).orElse("");
      if (reasonText.length() < 10) return;
      requireRecentMfa(() -> onFx(workspace.decideCommunityReport(profile, session, selected.report().id(),
              new WorkspaceDtos.CommunityReportDecision(action, reasonText)),
          updated -> setStatus("Community report is now " + updated.status() + ".")));
    });
  }

  private void reviewDirectMessageReports() {
    requireRecentMfa(() -> onFx(workspace.listDirectReports(profile, session, 100), page -> {
      var choices = page.items().stream().map(DirectReportChoice::new).toList();
      if (choices.isEmpty()) {
        showMessage("Direct-message reports", "No direct-message reports are available.");
        return;
      }
      var choice = new ChoiceDialog<>(choices.get(0), choices);
      choice.setTitle("Direct-message reports");
      choice.setHeaderText("Only the messages explicitly submitted as evidence are available");
      choice.setContentText("Report");
      var selected = choice.showAndWait().orElse(null);
      if (selected == null) return;
      var report = selected.report();
      var evidence = report.evidence().stream()
          .map(item -> "• " + item.snapshot().createdAt() + "\n" + (item.snapshot().deletedAt() == null
              ? item.snapshot().content() : "[Message deleted]") + (item.snapshot().attachments().isEmpty()
              ? "" : "\nAttachments: " + item.snapshot().attachments().size()))
          .collect(Collectors.joining("\n\n"));
      var header = report.reason() + "\n\nSelected evidence\n"
          + (evidence.isEmpty() ? "No retained evidence." : evidence);
      if (report.status() == WorkspaceDtos.DirectReportStatus.RESOLVED
          || report.status() == WorkspaceDtos.DirectReportStatus.DISMISSED) {
        showMessage("Report " + report.status().name().toLowerCase(Locale.ROOT),
            header + "\n\nDecision: " + report.decisionReason());
        return;
      }
      var decisions = new ChoiceDialog<>(WorkspaceDtos.DirectReportStatus.REVIEWING,
          WorkspaceDtos.DirectReportStatus.REVIEWING, WorkspaceDtos.DirectReportStatus.RESOLVED,
          WorkspaceDtos.DirectReportStatus.DISMISSED);
      decisions.setTitle("Direct-message report");
      decisions.setHeaderText(header);
      decisions.setContentText("Decision");
      var status = decisions.showAndWait().orElse(null);
      if (status == null) return;
      var reason = new TextInputDialog();
      reason.setTitle("Audited decision reason");
      reason.setContentText("Reason");
      var reasonText = reason.showAndWait().map(String::strip).orElse("");
      if (reasonText.length() < 3) return;
      requireRecentMfa(() -> onFx(workspace.decideDirectReport(profile, session, report.id(),
              report.version(), new WorkspaceDtos.DirectReportDecision(status, reasonText)),
          updated -> setStatus("Direct-message report is now "
              + updated.status().name().toLowerCase(Locale.ROOT) + ".")));
    }));
  }

  // Community content type for a workspace resource kind, or null when the kind cannot be published.
  private static WorkspaceDtos.CommunityContentType communityType(WorkspaceDtos.ResourceKind kind) {
    return switch (kind) {
      case ITEM -> WorkspaceDtos.CommunityContentType.ITEM;
      case SHOP -> WorkspaceDtos.CommunityContentType.SHOP;
      case LOOT_TABLE -> WorkspaceDtos.CommunityContentType.LOOT_TABLE;
      case MAP -> WorkspaceDtos.CommunityContentType.MAP;
      case ENCOUNTER -> WorkspaceDtos.CommunityContentType.ENCOUNTER;
      case SCHEMA_TEMPLATE -> WorkspaceDtos.CommunityContentType.SCHEMA_TEMPLATE;
      case HANDOUT -> WorkspaceDtos.CommunityContentType.HANDOUT;
      default -> null;
    };
  }

  @FXML private void toggleSocialDock() {
    if (utilityDock.isVisible()) {
      hideSocialDock(true);
    } else {
      showSocialDock(false);
    }
  }

  private record ResourceChoice(WorkspaceDtos.WorkspaceResource resource) {
    @Override public String toString() {
      return resource.title() + " · " + shortId(resource.id());
    }
  }

  private record PublicCommunityChoice(WorkspaceDtos.PublicCommunityEntry entry) {
    @Override public String toString() {
      return entry.title() + " · " + entry.contentType().name().toLowerCase(Locale.ROOT)
          + " · v" + entry.version();
    }
  }

  private record CommunityChoice(WorkspaceDtos.CommunityEntry entry) {
    @Override public String toString() {
      return entry.title() + " · " + entry.publicationStatus().name()
          .toLowerCase(Locale.ROOT) + " · review "
          + entry.reviewStatus().name().toLowerCase(Locale.ROOT);
    }
  }

  private record CommunityReportChoice(WorkspaceDtos.CommunityReportAdmin report) {
    @Override public String toString() {
      return report.category().name().toLowerCase(Locale.ROOT) + " · " + report.status()
          + " · entry " + shortId(report.entryId());
    }
  }

  private record DirectReportChoice(WorkspaceDtos.DirectReport report) {
    @Override public String toString() {
      return report.category().name().toLowerCase(Locale.ROOT) + " · "
          + report.status().name().toLowerCase(Locale.ROOT) + " · " + report.createdAt();
    }
  }

}
