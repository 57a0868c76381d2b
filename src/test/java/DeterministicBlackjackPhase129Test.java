/*
 * Runs the blackjack program's main once before any test, capturing what it prints, then checks
 * the report files it leaves in the working directory against that output and against each other.
 * The @BeforeAll method fills the shared static printed string, which the summary and fingerprint
 * tests compare against; the file tests rely on main having written those files first. The later
 * tests call the program's hand, strategy, settlement, wager, exit and session methods directly.
 * The helpers hand, tape, wager and exit build their inputs.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the program once, as its start command does, and reads the reports it writes into the
 * working directory (target/ under Maven); then checks the rules those reports rest on.
 */
class DeterministicBlackjackPhase129Test {
    /**
     * Expected hex SHA-256 replay fingerprint. The fingerprint test requires it to match the
     * verification file and the hash of the summary plus the same-cards file, so any change in
     * either report's text changes this value.
     */
    static final String FINGERPRINT = "40ed34595f958c9703d0eb86ed1147198acc3ba5fa4786066147b2fec259640d";
    /**
     * Each row pairs a per-profile report file with the label that file must name and no other
     * file may; the summary and observation tests also search for these labels.
     */
    static final String[][] PROFILE_FILES = {
        {"Phase_1_29_Player_A_Disciplined_Textbook_Hands.txt", "Player A - Disciplined Textbook"},
        {"Phase_1_29_Player_B_Controlled_Ambition_Hands.txt", "Player B - Controlled Ambition"},
        {"Phase_1_29_Player_C_Recovery_Player_Hands.txt", "Player C - Recovery Player"},
        {"Phase_1_29_Player_D_Maximum_Aggression_Hands.txt", "Player D - Maximum Aggression"},
    };
    /**
     * Set once by runProgram; only the summary and fingerprint tests read it.
     */
    static String printed;

    @BeforeAll
    static void runProgram() throws Exception {
        // Saved so that the finally block can restore the real stdout even if main throws;
        // otherwise later output would be swallowed.
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush, and UTF-8 matching the decode below, so that the £ signs in the summary
        // survive the capture byte for byte.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try { DeterministicBlackjackPhase129.main(new String[0]); } finally { System.setOut(original); }
        printed = out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Paths are relative, so files resolve against the directory the tests run in, where main
     * wrote them.
     */
    static String read(String name) throws Exception { return Files.readString(Path.of(name), StandardCharsets.UTF_8); }

    /**
     * Pattern.quote makes "|" and "." literal, and limit -1 keeps trailing empty pieces so a match
     * at the very end still counts: count("a|b|", "|") splits to ["a","b",""], giving 2, where the
     * default limit would give 1.
     */
    static int count(String text, String part) { return text.split(Pattern.quote(part), -1).length - 1; }

    @Test
    void summaryIsPrintedAndWrittenWithFourTablesInOrder() throws Exception {
        String summary = read("Phase_1_29_Summary_Statistics.txt");
        // The printed output must be exactly the summary file, a newline and the fingerprint line;
        // the file itself lacks that line, and any other printing fails this.
        assertEquals(summary + "\nPHASE 1.29 REPLAY FINGERPRINT: " + FINGERPRINT + "\n", printed);
        String[] headers = {"PRIMARY COHORT - STARTING BANKROLL £100.00", "PRIMARY COHORT - STARTING BANKROLL £1000.00", "INDEPENDENT HOLDOUT - STARTING BANKROLL £100.00", "INDEPENDENT HOLDOUT - STARTING BANKROLL £1000.00", "INTERPRETATION"};
        // Stops one short, because each header's table runs up to the next header, so
        // INTERPRETATION only marks the end of the fourth table; the headers must therefore appear
        // in this order.
        for (int i = 0; i + 1 < headers.length; i++) {
            int from = summary.indexOf(headers[i]), to = summary.indexOf(headers[i + 1]);
            assertTrue(from >= 0 && to > from, headers[i]);
            String table = summary.substring(from, to);
            assertEquals(1, count(table, "DETAILED EXIT MIX"), headers[i]);
            // Each profile label must occur exactly twice inside each table, and the exit mix
            // heading exactly once.
            for (String[] profile : PROFILE_FILES) assertEquals(2, count(table, profile[1]), headers[i] + " " + profile[1]);
        }
    }

    @Test
    void eachProfileFileHoldsSessions4_18And43WithExitAndCounterfactual() throws Exception {
        for (String[] profile : PROFILE_FILES) {
            String text = read(profile[0]);
            // Reference comparison picks out the file's own row: it must contain its own label and
            // none of the other three.
            for (String[] other : PROFILE_FILES) assertEquals(other == profile, text.contains(other[1]), profile[0] + " names " + other[1]);
            // The trailing " |" stops "SESSION 4" from matching inside "SESSION 43 |".
            for (String session : new String[] {"SESSION 4 |", "SESSION 18 |", "SESSION 43 |"}) assertEquals(1, count(text, session), profile[0] + " " + session);
            // The leading newline counts only EXIT entries that start a line: one per shown
            // session.
            assertEquals(3, count(text, "\nEXIT | hand "), profile[0]);
            assertEquals(3, count(text, "COUNTERFACTUAL BALANCE IF FORCED TO HAND 30: £"), profile[0]);
            assertEquals(3, count(text, "VALUE PROTECTED BY EXIT: £"), profile[0]);
        }
    }

    @Test
    void sameCardsFileDealsSession43ToAllProfilesWithTheSameFirstUpCard() throws Exception {
        String text = read("Phase_1_29_Same_Cards_All_Player_Profiles.txt");
        assertEquals(4, count(text, "SESSION 43 | START £100.00"));
        // A label followed directly by a newline and the session 43 header shows each profile's
        // block opens with that session.
        for (String[] profile : PROFILE_FILES) assertTrue(text.contains(profile[1] + "\nSESSION 43"), profile[1]);
        // The reluctant .*? stops at the nearest "Dealer up" and, since . skips newlines, stays on
        // the first-hand line itself.
        Matcher m = Pattern.compile("HAND 01 \\|.*?\\| Dealer up (\\d+) \\|").matcher(text);
        String up = null; int hands = 0;
        // The first match fixes the reference up card; each later profile's first hand must show
        // the same one.
        while (m.find()) { hands++; if (up == null) up = m.group(1); assertEquals(up, m.group(1)); }
        assertEquals(4, hands);
    }

    @Test
    void observationsHoldOneLinePerProfileAndBankroll() throws Exception {
        String text = read("Phase_1_29_Observations.txt");
        for (String start : new String[] {"£100.00", "£1000.00"})
            for (String[] profile : PROFILE_FILES) assertEquals(1, count(text, profile[1] + " at " + start + ": average walk-away £"), profile[1] + " " + start);
        // Eight is four profiles times two starting bankrolls.
        assertEquals(8, count(text, "; average value protected £"));
    }

    @Test
    void replayFingerprintIsTheHashOfSummaryAndSameCardsAndRepeats() throws Exception {
        // Requires 64 lowercase hex characters ending the line.
        Matcher m = Pattern.compile("Evidence SHA-256: ([0-9a-f]{64})\n").matcher(read("Phase_1_29_Replay_Verification.txt"));
        assertTrue(m.find());
        // Hashes the two report files as written, summary first, joined with no separator and
        // encoded as UTF-8.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((read("Phase_1_29_Summary_Statistics.txt") + read("Phase_1_29_Same_Cards_All_Player_Profiles.txt")).getBytes(StandardCharsets.UTF_8));
        assertEquals(HexFormat.of().formatHex(digest), m.group(1));
        // Ties the printed last line, the verification file and the constant to one value.
        assertTrue(printed.endsWith("PHASE 1.29 REPLAY FINGERPRINT: " + m.group(1) + "\n"));
        assertEquals(FINGERPRINT, m.group(1));
    }

    @Test
    void packageReadmePointsAtTheSummary() throws Exception {
        assertTrue(read("Phase_1_29_README.txt").contains("Begin with Phase_1_29_Summary_Statistics.txt."));
    }

    /**
     * Cards are stored as the values the program counts, an ace entering as 11, and are added
     * straight to the public cards list.
     */
    static DeterministicBlackjackPhase129.Hand hand(int... cards) {
        DeterministicBlackjackPhase129.Hand h = new DeterministicBlackjackPhase129.Hand();
        for (int c : cards) h.cards.add(c);
        return h;
    }

    @Test
    void handDemotesAcesOneAtATimeAndKnowsSoftAndTwoCard21() {
        // 11+11+9 = 31 becomes 21 by demoting one ace; 11+11 = 22 becomes 12; 11+11+11+10 = 43
        // steps through 33 and 23 to 13.
        assertEquals(21, hand(11, 11, 9).total());
        assertEquals(12, hand(11, 11).total());
        assertEquals(13, hand(11, 11, 11, 10).total());
        // 11+6 is soft 17; adding a 9 gives 26, demoted to a hard 16 with no ace left at 11.
        assertTrue(hand(11, 6).soft());
        assertFalse(hand(11, 6, 9).soft());
        assertFalse(hand(10, 7).soft());
        // A 21 counts as blackjack only on two cards: 10+5+6 is 21 but not one.
        assertTrue(hand(11, 10).blackjack());
        assertFalse(hand(10, 5, 6).blackjack());
        assertTrue(hand(10, 6, 8).bust());
    }

    @Test
    void textbookDoublesOnlyOnTheFirstDecisionAndSplitsByTable() {
        // Arguments are the hand, the dealer up card and whether this is the first decision: 6+5 =
        // 11 doubles against a 10 but only hits against an ace (11), and the same 11 on three
        // cards hits.
        assertEquals(DeterministicBlackjackPhase129.Action.DOUBLE, DeterministicBlackjackPhase129.textbook(hand(6, 5), 10, true));
        assertEquals(DeterministicBlackjackPhase129.Action.HIT, DeterministicBlackjackPhase129.textbook(hand(6, 5), 11, true));
        assertEquals(DeterministicBlackjackPhase129.Action.HIT, DeterministicBlackjackPhase129.textbook(hand(2, 4, 5), 6, false));
        // Soft 18 stands against a 2 and hits against a 9; hard 12 stands against a 4.
        assertEquals(DeterministicBlackjackPhase129.Action.STAND, DeterministicBlackjackPhase129.textbook(hand(11, 7), 2, true));
        assertEquals(DeterministicBlackjackPhase129.Action.HIT, DeterministicBlackjackPhase129.textbook(hand(11, 7), 9, true));
        assertEquals(DeterministicBlackjackPhase129.Action.STAND, DeterministicBlackjackPhase129.textbook(hand(10, 2), 4, true));
        // Arguments are the pair card and the up card: nines split against 8 but not 7; fives
        // never split against 6.
        assertTrue(DeterministicBlackjackPhase129.textbookSplit(9, 8));
        assertFalse(DeterministicBlackjackPhase129.textbookSplit(9, 7));
        assertFalse(DeterministicBlackjackPhase129.textbookSplit(5, 6));
    }

    /** A full-length tape that starts with the given cards and continues with tens. */
    static int[] tape(int... front) {
        // Cards past the given front are all 10, so every extra draw is predictable.
        int[] t = new int[DeterministicBlackjackPhase129.TAPE];
        Arrays.fill(t, 10);
        System.arraycopy(front, 0, t, 0, front.length);
        return t;
    }

    @Test
    void playSettlesNaturalsSplitsDoublesAndBusts() {
        // The tapes below deal alternately, player then dealer, so tape(11, 10, 10, 7) gives the
        // player 11+10 and the dealer 10+7.
        DeterministicBlackjackPhase129.Profile a = DeterministicBlackjackPhase129.Profile.DISCIPLINED;
        // Player 11 + 10 against a dealer 17: a natural pays 3:2.
        assertEquals(3.0, DeterministicBlackjackPhase129.play(tape(11, 10, 10, 7), 2.0, 100.0, a).net);
        // Aces split only when two wagers fit the bank; split 21s win 1:1 each, not 3:2.
        int[] aces = tape(11, 9, 11, 8, 10, 10);
        // Player aces against a dealer 9+8 = 17; each split ace draws a 10 for 21, winning 50
        // apiece: stake 100, net 100. At 60 the two wagers would need 120, more than the bank of
        // 100.
        DeterministicBlackjackPhase129.RoundOutcome split = DeterministicBlackjackPhase129.play(aces, 50.0, 100.0, a);
        assertEquals(1, split.splits);
        assertEquals(100.0, split.stake);
        assertEquals(100.0, split.net);
        assertEquals(0, DeterministicBlackjackPhase129.play(aces, 60.0, 100.0, a).splits);
        // Hard 11 against a 6: the double fits at 50 but not at 60, where the DOUBLE draws as a hit.
        int[] eleven = tape(5, 6, 6, 10, 10, 10);
        // Player 5+6 against a dealer 6+10 = 16: the double draws 10 for 21, and the dealer draws
        // 10 to bust, so net is 2 × 50.
        DeterministicBlackjackPhase129.RoundOutcome doubled = DeterministicBlackjackPhase129.play(eleven, 50.0, 100.0, a);
        assertEquals(1, doubled.doubles);
        assertEquals(100.0, doubled.net);
        // At 60 the double would need 120, so the 10 is taken as a hit; the hand stands on 21 and
        // wins only the single 60.
        DeterministicBlackjackPhase129.RoundOutcome hit = DeterministicBlackjackPhase129.play(eleven, 60.0, 100.0, a);
        assertEquals(0, hit.doubles);
        assertEquals(60.0, hit.stake);
        assertEquals(60.0, hit.net);
        assertTrue(hit.trace.contains("| HIT STAND |"), hit.trace);
        // Split eights against a 10: hand a hits 13 to 23, hand b stands on 18, the dealer busts.
        DeterministicBlackjackPhase129.RoundOutcome bust = DeterministicBlackjackPhase129.play(tape(8, 10, 8, 6, 5, 10, 10, 10), 2.0, 100.0, a);
        // Dealer 10+6 draws 10 and busts; the one losing and one winning 2-pound hand cancel to a
        // net of 0.
        assertTrue(bust.trace.contains("Result LOSS/WIN"), bust.trace);
        assertEquals(0.0, bust.net);
    }

    /**
     * Peak is at least the start, matching the program's own state; the last argument to wager is
     * passed as 1 throughout.
     */
    static double wager(DeterministicBlackjackPhase129.Profile p, double start, double bank, double low, int lossStreak) {
        DeterministicBlackjackPhase129.State s = new DeterministicBlackjackPhase129.State();
        s.bank = bank; s.peak = Math.max(start, bank); s.low = low; s.lossStreak = lossStreak;
        return DeterministicBlackjackPhase129.wager(p, s, start, 1);
    }

    @Test
    void wagerFollowsEachProfileTruncatedToPenceAtLeastOnePoundButNotOverTheBank() {
        DeterministicBlackjackPhase129.Profile a = DeterministicBlackjackPhase129.Profile.DISCIPLINED, b = DeterministicBlackjackPhase129.Profile.AMBITION,
            c = DeterministicBlackjackPhase129.Profile.RECOVERY, d = DeterministicBlackjackPhase129.Profile.AGGRESSION;
        assertEquals(1.00, wager(a, 100, 80, 80, 0));
        assertEquals(1.50, wager(a, 100, 112, 100, 0));
        // A bankroll of 133.95 gives a wager that is not whole pence, and 2.67 is the truncated
        // result the test expects.
        assertEquals(2.67, wager(a, 133.95, 133.95, 133.95, 0));
        assertEquals(1.00, wager(a, 50, 40, 40, 0));
        assertEquals(4.00, wager(b, 100, 100, 100, 0));
        assertEquals(3.00, wager(b, 100, 120, 100, 0));
        // A loss streak of 2 lifts Player B's 3.00 wager to 5.00; Player D's rises from 30.00 to
        // 45.00 below.
        assertEquals(5.00, wager(b, 100, 120, 100, 2));
        assertEquals(2.50, wager(c, 100, 100, 100, 0));
        assertEquals(4.00, wager(c, 100, 80, 80, 0));
        assertEquals(6.00, wager(c, 100, 60, 60, 0));
        // Same bank as the line above but a lower low, and the Recovery wager drops from 6.00 to
        // 3.00.
        assertEquals(3.00, wager(c, 100, 60, 55, 0));
        assertEquals(10.00, wager(d, 100, 40, 40, 0));
        assertEquals(30.00, wager(d, 100, 150, 100, 0));
        assertEquals(45.00, wager(d, 100, 150, 100, 2));
        // The wager is capped at the bank (5.00 here), and the cap beats the one-pound floor: a
        // 0.50 bank bets 0.50.
        assertEquals(5.00, wager(d, 100, 5, 5, 0));
        assertEquals(0.50, wager(a, 100, 0.50, 0.50, 0));
    }

    /**
     * Start is fixed at 100; the result is "TYPE|reason", or null when no rule fires.
     */
    static String exit(DeterministicBlackjackPhase129.Profile p, double bank, double peak, double low, int hand) {
        DeterministicBlackjackPhase129.State s = new DeterministicBlackjackPhase129.State();
        s.bank = bank; s.peak = peak; s.low = low;
        return DeterministicBlackjackPhase129.exitDecision(p, s, 100.0, hand);
    }

    @Test
    void exitDecisionTakesTheFirstMatchingRulePerProfile() {
        DeterministicBlackjackPhase129.Profile a = DeterministicBlackjackPhase129.Profile.DISCIPLINED, b = DeterministicBlackjackPhase129.Profile.AMBITION,
            c = DeterministicBlackjackPhase129.Profile.RECOVERY, d = DeterministicBlackjackPhase129.Profile.AGGRESSION;
        assertTrue(exit(a, 111, 125, 100, 5).startsWith("PROFIT_PROTECTION|Reached at least 110%"));
        assertTrue(exit(a, 103, 115, 100, 4).startsWith("PROFIT_PROTECTION|A meaningful profit peak"));
        assertTrue(exit(a, 90, 100, 60, 9).startsWith("CONTROLLED_LOSS|"));
        // Only the bank differs from the line above (88 against 90), and that alone switches the
        // controlled-loss exit off.
        assertNull(exit(a, 88, 100, 60, 9));
        assertTrue(exit(a, 70, 100, 70, 9).startsWith("RISK_LIMIT|"));
        assertNull(exit(a, 112, 112, 100, 4));
        assertTrue(exit(b, 125, 125, 100, 6).startsWith("PROFIT_PROTECTION|Controlled-ambition"));
        // Same figures as the line above, one hand earlier, and no exit fires: the hand number is
        // part of the rule.
        assertNull(exit(b, 125, 125, 100, 5));
        assertTrue(exit(b, 90, 100, 60, 9).startsWith("CONTROLLED_LOSS|"));
        assertTrue(exit(b, 55, 100, 55, 9).startsWith("RISK_LIMIT|"));
        assertTrue(exit(b, 109, 130, 100, 5).startsWith("PROFIT_PROTECTION|Too much"));
        assertTrue(exit(c, 115, 115, 100, 8).startsWith("PROFIT_PROTECTION|"));
        assertTrue(exit(c, 90, 100, 50, 9).startsWith("CONTROLLED_LOSS|At least 70%"));
        assertTrue(exit(c, 82, 100, 50, 9).startsWith("CONTROLLED_LOSS|Deep-loss"));
        assertTrue(exit(c, 45, 100, 45, 9).startsWith("RISK_LIMIT|"));
        assertNull(exit(c, 100, 100, 100, 30));
        assertTrue(exit(d, 200, 200, 100, 10).startsWith("PROFIT_PROTECTION|Aggressive 2x"));
        assertNull(exit(d, 200, 200, 100, 9));
        assertTrue(exit(d, 20, 100, 20, 3).startsWith("RISK_LIMIT|"));
        assertTrue(exit(d, 130, 200, 100, 9).startsWith("PROFIT_PROTECTION|Extreme"));
    }

    @Test
    void runSessionEndsInRuinAtZeroAndAtHand30WithExitsOff() {
        // Both flags false; Player D on the primary seed exhausts the bank before the hand limit,
        // and the trace's last line records the ruin.
        DeterministicBlackjackPhase129.SessionResult ruin = DeterministicBlackjackPhase129.runSession(DeterministicBlackjackPhase129.PRIMARY_SEED, 0, 0, 100.0, DeterministicBlackjackPhase129.Profile.AGGRESSION, false, false);
        assertTrue(ruin.ruin);
        assertEquals(DeterministicBlackjackPhase129.ExitType.RUIN, ruin.exitType);
        assertEquals(0.0, ruin.end);
        assertTrue(ruin.hands < DeterministicBlackjackPhase129.MAX_HANDS);
        assertTrue(ruin.trace.endsWith("| RUIN | Bankroll exhausted.\n"));
        // Session 4 of Player A exits at hand 8 with its rule on, and plays to hand 30 without it.
        DeterministicBlackjackPhase129.SessionResult forced = DeterministicBlackjackPhase129.runSession(DeterministicBlackjackPhase129.PRIMARY_SEED, 0, 3, 100.0, DeterministicBlackjackPhase129.Profile.DISCIPLINED, false, true);
        assertEquals(30, forced.hands);
        assertFalse(forced.voluntary);
        assertEquals(DeterministicBlackjackPhase129.ExitType.SESSION_LIMIT, forced.exitType);
        // One "HAND" header per hand played.
        assertEquals(30, count(forced.trace, "\nHAND "));
        assertTrue(forced.trace.contains("| PROFIT_PROTECTION:"));
        // With the first flag true and the second false the same session ends voluntarily, before
        // hand 30.
        DeterministicBlackjackPhase129.SessionResult walked = DeterministicBlackjackPhase129.runSession(DeterministicBlackjackPhase129.PRIMARY_SEED, 0, 3, 100.0, DeterministicBlackjackPhase129.Profile.DISCIPLINED, true, false);
        assertTrue(walked.voluntary);
        assertEquals(DeterministicBlackjackPhase129.ExitType.PROFIT_PROTECTION, walked.exitType);
        assertTrue(walked.hands < 30);
    }

    @Test
    void pctPrintsZeroForAZeroDenominator() {
        // A zero denominator prints 0.00% rather than a NaN; 1 of 4 prints 25.00%.
        assertEquals("0.00%", DeterministicBlackjackPhase129.pct(0, 0));
        assertEquals("25.00%", DeterministicBlackjackPhase129.pct(1, 4));
    }
}
