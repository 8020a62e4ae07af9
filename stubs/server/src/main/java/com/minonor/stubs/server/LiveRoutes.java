/*
 * Handles chat posts, slash commands and formula evaluation for a campaign, and records chat
 * items, timeline sessions and audio-cue resources in the shared store, calling exchange.changed
 * for each change. A command is split at the first space after its leading slash, and /start, /end
 * and /sound require an owner or GM. A roll is linked to the latest open session and to that
 * session's last open scene. Formulas go through a nested recursive-descent evaluator whose
 * instances share one results map and one in-progress list, so each name is computed once and a
 * formula that refers back to itself is rejected.
 */
package com.minonor.stubs.server;

import com.minonor.client.core.UuidV7;
import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.ApiDtos.MemberRoleDto;
import com.minonor.protocol.ProtocolException;
import com.minonor.protocol.RealtimeMessages.ResourceType;
import com.minonor.protocol.WorkspaceDtos;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the MinoNor server, for machines that cannot reach it: live play (chat items,
 * the slash commands /start, /end, /roll and /sound, which open and close story sessions, roll
 * dice and play audio cues) and the safe formula calculator.
 */
final class LiveRoutes {

    private static final SecureRandom DICE = new SecureRandom();
    private static final Pattern ROLL = Pattern.compile("(\\d{1,3})d(\\d{1,4})([+-]\\d{1,6})?");
    private static final Pattern TOKEN = Pattern.compile("\\d{1,13}|[a-z][a-z0-9_.]*");
    private static final MemberRoleDto[] SPEAKERS = {MemberRoleDto.OWNER, MemberRoleDto.GM, MemberRoleDto.PLAYER,
            MemberRoleDto.SCRIBE};

    private LiveRoutes() {
    }

    static void register(Router router) {
        router.add("POST", "/api/v2/campaigns/{c}/chat/items", LiveRoutes::post);
        router.add("POST", "/api/v2/campaigns/{c}/chat/commands", LiveRoutes::command);
        router.add("POST", "/api/v2/campaigns/{c}/formulas/evaluate", LiveRoutes::evaluate);
    }

    private static void post(Exchange exchange) throws ProtocolException {
        ApiDtos.CampaignMemberDto member = exchange.writer(SPEAKERS);
        WorkspaceDtos.ChatItemCreate create = exchange.body(WorkspaceDtos.ChatItemCreate.class);
        if (!create.channelId().equals(exchange.store.campaignChannels.get(member.campaignId()))) {
            throw Exchange.fail(404, "channel_not_found", "The channel is not this campaign's channel");
        }
        exchange.send(201, chat(exchange, member, create.semanticKind(), create.content(), create.audience(), null,
                new WorkspaceDtos.ChatProvenance(null, null, null, null, null, null, null, null)));
    }

    /** Runs one slash command and answers the chat item it leaves in the feed. */
    private static void command(Exchange exchange) throws ProtocolException {
        ApiDtos.CampaignMemberDto member = exchange.writer(SPEAKERS);
        WorkspaceDtos.ChatCommand command = exchange.body(WorkspaceDtos.ChatCommand.class);
        String[] parts = command.command().substring(1).split(" ", 2);
        String argument = parts.length == 2 ? parts[1].strip() : "";
        WorkspaceDtos.ChatItem item = switch (parts[0]) {
            case "start" -> start(exchange, member, argument, command.audience());
            case "end" -> end(exchange, member, command.audience());
            case "roll" -> roll(exchange, member, argument, command.audience());
            case "sound" -> sound(exchange, member, argument, command.audience());
            default -> throw Exchange.fail(400, "unknown_command", "Unknown command /" + parts[0]);
        };
        exchange.send(201, item);
    }

    private static WorkspaceDtos.ChatItem start(Exchange exchange, ApiDtos.CampaignMemberDto member, String title,
            WorkspaceDtos.Audience audience) {
        dmOnly(member);
        if (active(exchange, member.campaignId()) >= 0) {
            throw Exchange.fail(409, "session_active", "End the active session before starting another");
        }
        if (title.isEmpty() || title.length() > 200) {
            throw Exchange.fail(400, "validation_failed", "/start needs a session title of 1 to 200 characters");
        }
        Instant now = Instant.now();
        WorkspaceDtos.SessionSummary session = new WorkspaceDtos.SessionSummary(UuidV7.next(), member.campaignId(),
                title, member.id(), now, null, 1);
        WorkspaceDtos.SceneSummary scene = new WorkspaceDtos.SceneSummary(UuidV7.next(), member.campaignId(),
                session.id(), "Opening scene", 0, now, null, 1);
        exchange.store.timeline.add(new WorkspaceDtos.StoryTimelineItem(session, List.of(scene)));
        exchange.changed(member.campaignId(), ResourceType.SESSION, session.id(), 1, List.of("startedAt"));
        return chat(exchange, member, WorkspaceDtos.SemanticKind.SYSTEM, "Session started: " + title, audience,
                "start", new WorkspaceDtos.ChatProvenance("start", "server", null, null, null, null, session.id(),
                        scene.id()));
    }

    /** Ends the active session and its open scenes. */
    private static WorkspaceDtos.ChatItem end(Exchange exchange, ApiDtos.CampaignMemberDto member,
            WorkspaceDtos.Audience audience) {
        dmOnly(member);
        int index = active(exchange, member.campaignId());
        if (index < 0) {
            throw Exchange.fail(409, "no_active_session", "No session is active");
        }
        Instant now = Instant.now();
        WorkspaceDtos.StoryTimelineItem old = exchange.store.timeline.get(index);
        WorkspaceDtos.SessionSummary open = old.session();
        WorkspaceDtos.SessionSummary session = new WorkspaceDtos.SessionSummary(open.id(), open.campaignId(),
                open.title(), open.startedByMemberId(), open.startedAt(), now, open.version() + 1);
        exchange.store.timeline.set(index, new WorkspaceDtos.StoryTimelineItem(session, old.scenes().stream()
                .map(scene -> scene.endedAt() != null ? scene : new WorkspaceDtos.SceneSummary(scene.id(),
                        scene.campaignId(), scene.sessionId(), scene.title(), scene.position(), scene.startedAt(), now,
                        scene.version() + 1))
                .toList()));
        exchange.changed(member.campaignId(), ResourceType.SESSION, session.id(), session.version(),
                List.of("endedAt"));
        return chat(exchange, member, WorkspaceDtos.SemanticKind.SYSTEM, "Session ended: " + session.title(),
                audience, "end", new WorkspaceDtos.ChatProvenance("end", "server", null, null, null, null,
                        session.id(), null));
    }

    /** Rolls NdM(+/-K) with real random dice. */
    private static WorkspaceDtos.ChatItem roll(Exchange exchange, ApiDtos.CampaignMemberDto member,
            String expression, WorkspaceDtos.Audience audience) {
        Matcher matcher = ROLL.matcher(expression);
        int count = matcher.matches() ? Integer.parseInt(matcher.group(1)) : 0;
        int sides = count > 0 ? Integer.parseInt(matcher.group(2)) : 0;
        if (count < 1 || count > 100 || sides < 2 || sides > 1000) {
            throw Exchange.fail(400, "invalid_roll", "Roll NdM+K with 1 to 100 dice of 2 to 1000 sides");
        }
        int modifier = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));
        List<Integer> values = new ArrayList<>();
        int total = modifier;
        for (int i = 0; i < count; i++) {
            values.add(1 + DICE.nextInt(sides));
            total += values.get(i);
        }
        int index = active(exchange, member.campaignId());
        WorkspaceDtos.StoryTimelineItem session = index < 0 ? null : exchange.store.timeline.get(index);
        UUID sceneId = session == null ? null : session.scenes().stream().filter(scene -> scene.endedAt() == null)
                .map(WorkspaceDtos.SceneSummary::id).reduce((first, second) -> second).orElse(null);
        return chat(exchange, member, WorkspaceDtos.SemanticKind.ROLL,
                expression + " → " + values + (modifier == 0 ? "" : " " + matcher.group(3)) + " = " + total,
                audience, "roll", new WorkspaceDtos.ChatProvenance("roll", "server", expression, values, modifier,
                        total, session == null ? null : session.session().id(), sceneId));
    }

    /** Plays the campaign's audio cue of that title on every client. */
    private static WorkspaceDtos.ChatItem sound(Exchange exchange, ApiDtos.CampaignMemberDto member, String title,
            WorkspaceDtos.Audience audience) {
        dmOnly(member);
        WorkspaceDtos.WorkspaceResource cue = exchange.store.resources.values().stream()
                .filter(resource -> resource.campaignId().equals(member.campaignId()) && resource.deletedAt() == null
                        && resource.kind() == WorkspaceDtos.ResourceKind.AUDIO_CUE && resource.title().equals(title))
                .findFirst().orElseThrow(() -> Exchange.fail(404, "unknown_cue", "No audio cue is titled " + title));
        Map<String, Object> body = new LinkedHashMap<>(cue.body());
        body.put("playback", new WorkspaceDtos.AudioPlaybackState(WorkspaceDtos.PlaybackAction.PLAY, 0,
                UuidV7.next(), Instant.now(), member.id()));
        WorkspaceDtos.WorkspaceResource playing = new WorkspaceDtos.WorkspaceResource(cue.id(), cue.campaignId(),
                cue.ownerMemberId(), cue.kind(), cue.title(), body, cue.audience(), cue.version() + 1,
                null, cue.createdAt(), Instant.now());
        exchange.store.resources.put(playing.id(), playing);
        exchange.changed(member.campaignId(), ResourceType.AUDIO_CUE, playing.id(), playing.version(),
                List.of("body"));
        return chat(exchange, member, WorkspaceDtos.SemanticKind.SYSTEM, "Sound: " + title, audience, "sound",
                new WorkspaceDtos.ChatProvenance("sound", "server", null, null, null, null, null, null));
    }

    private static void dmOnly(ApiDtos.CampaignMemberDto member) {
        if (member.role() != MemberRoleDto.OWNER && member.role() != MemberRoleDto.GM) {
            throw Exchange.fail(403, "forbidden", "Only an owner or GM may run this command");
        }
    }

    /** The timeline index of the campaign's active session, or -1. */
    private static int active(Exchange exchange, UUID campaignId) {
        List<WorkspaceDtos.StoryTimelineItem> timeline = exchange.store.timeline;
        for (int i = timeline.size() - 1; i >= 0; i--) {
            WorkspaceDtos.SessionSummary session = timeline.get(i).session();
            if (session.campaignId().equals(campaignId) && session.endedAt() == null) {
                return i;
            }
        }
        return -1;
    }

    private static WorkspaceDtos.ChatItem chat(Exchange exchange, ApiDtos.CampaignMemberDto member,
            WorkspaceDtos.SemanticKind kind, String content, WorkspaceDtos.Audience audience, String commandName,
            WorkspaceDtos.ChatProvenance provenance) {
        WorkspaceDtos.ChatItem item = new WorkspaceDtos.ChatItem(UuidV7.next(), member.campaignId(),
                exchange.store.campaignChannels.get(member.campaignId()), member.id(), kind, content, audience,
                List.of(), null, commandName, provenance, false, 1, Instant.now(), null, null);
        exchange.store.chatItems.add(item);
        exchange.changed(member.campaignId(), ResourceType.CHAT_ITEM, item.id(), 1, List.of("content"));
        return item;
    }

    /** Evaluates every formula over the values and the other formulas' results. */
    private static void evaluate(Exchange exchange) throws ProtocolException {
        exchange.member();
        WorkspaceDtos.FormulaEvaluationRequest request = exchange.body(WorkspaceDtos.FormulaEvaluationRequest.class);
        Map<String, Long> results = new HashMap<>();
        try {
            for (String name : request.formulas().keySet()) {
                new Formula(request, results, new ArrayList<>()).result(name);
            }
        } catch (ArithmeticException exception) {
            throw Exchange.fail(400, "invalid_formula", "A formula overflows or divides by zero");
        }
        exchange.send(new WorkspaceDtos.FormulaEvaluationResponse(results));
    }

    /** A recursive-descent parser over + - * / ( ), whole numbers and bound names. */
    private static final class Formula {

        private final WorkspaceDtos.FormulaEvaluationRequest request;
        private final Map<String, Long> results;
        private final List<String> evaluating;
        private String text;
        private int at;

        Formula(WorkspaceDtos.FormulaEvaluationRequest request, Map<String, Long> results, List<String> evaluating) {
            this.request = request;
            this.results = results;
            this.evaluating = evaluating;
        }

        long result(String name) {
            if (results.containsKey(name)) {
                return results.get(name);
            }
            if (evaluating.contains(name)) {
                throw Exchange.fail(400, "invalid_formula", "Formula " + name + " refers to itself");
            }
            evaluating.add(name);
            text = request.formulas().get(name).replace(" ", "");
            at = 0;
            long value = sum();
            if (at != text.length()) {
                throw Exchange.fail(400, "invalid_formula", "Formula " + name + " is malformed at " + (at + 1));
            }
            if (Math.abs(value) > 1_000_000_000_000L) {
                throw Exchange.fail(400, "invalid_formula", "Formula " + name + " is outside the safe range");
            }
            evaluating.remove(name);
            results.put(name, value);
            return value;
        }

        private long sum() {
            long value = product();
            while (at < text.length() && (text.charAt(at) == '+' || text.charAt(at) == '-')) {
                value = text.charAt(at++) == '+' ? Math.addExact(value, product())
                        : Math.subtractExact(value, product());
            }
            return value;
        }

        private long product() {
            long value = factor();
            while (at < text.length() && (text.charAt(at) == '*' || text.charAt(at) == '/')) {
                if (text.charAt(at++) == '*') {
                    value = Math.multiplyExact(value, factor());
                } else {
                    value = value / factor();
                }
            }
            return value;
        }

        private long factor() {
            char next = at < text.length() ? text.charAt(at) : ' ';
            if (next == '-') {
                at++;
                return Math.negateExact(factor());
            }
            if (next == '(') {
                at++;
                long value = sum();
                if (at >= text.length() || text.charAt(at++) != ')') {
                    throw Exchange.fail(400, "invalid_formula", "A formula lacks a closing parenthesis");
                }
                return value;
            }
            Matcher token = TOKEN.matcher(text).region(at, text.length());
            if (!token.lookingAt()) {
                throw Exchange.fail(400, "invalid_formula", "A formula is malformed at " + (at + 1));
            }
            at = token.end();
            String found = token.group();
            if (Character.isDigit(found.charAt(0))) {
                return Long.parseLong(found);
            }
            if (request.values().containsKey(found)) {
                return request.values().get(found);
            }
            if (!request.formulas().containsKey(found)) {
                throw Exchange.fail(400, "invalid_formula", "No value or formula is named " + found);
            }
            return new Formula(request, results, evaluating).result(found);
        }
    }
}
