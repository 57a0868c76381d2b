/*
 * Simulates blackjack sessions of up to 30 hands for four fixed betting-and-stopping profiles and
 * writes text reports. Each report compares a profile's voluntary exit balance with the balance it
 * would have had if forced to keep playing. Every round is dealt from its own card tape, seeded
 * from the cohort, session and hand number, so all profiles and both runs of a session see the
 * same cards on the same hand. `play` settles one round at the bet chosen by `wager`, and
 * `runSession` loops rounds, updating a `State` and asking `exitDecision` whether to leave.
 * `cohort` runs every session twice per profile and sums `Stats`, and `main` builds primary and
 * holdout cohorts for both bankrolls, writes the files and prints a SHA-256 fingerprint.
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Random;

/**
 * Phase 1.29 - The Rational Walk-Away Experiment.
 */
public final class DeterministicBlackjackPhase129 {
    /**
     * Sessions per profile per cohort; cohort plays each one twice, so a single cohort runs 5,000
     * × 4 × 2 = 40,000 sessions.
     */
    static final int SESSIONS = 5_000;
    /**
     * Hand cap per session; the forced run always reaches it unless the bankroll is exhausted
     * first.
     */
    static final int MAX_HANDS = 30;
    /**
     * Cards per round tape; play always reads from index 0 of a fresh tape, so consumption never
     * carries over between hands.
     */
    static final int TAPE = 180;
    /**
     * Base seeds for the two independent cohorts; handSeed offsets them, so changing either one
     * changes every dealt card and the replay fingerprint.
     */
    static final long PRIMARY_SEED = 129_001L;
    static final long HOLDOUT_SEED = 129_101L;
    /**
     * Starting bankrolls; main also passes index i as the cohort number, so the two bankrolls
     * receive different card streams.
     */
    static final double[] STARTS = {100.0, 1_000.0};

    enum Action { HIT, STAND, DOUBLE }
    enum Result { WIN, LOSS, PUSH }
    enum Profile {
        DISCIPLINED("Player A - Disciplined Textbook"),
        AMBITION("Player B - Controlled Ambition"),
        RECOVERY("Player C - Recovery Player"),
        AGGRESSION("Player D - Maximum Aggression");
        final String label;
        Profile(String label) { this.label = label; }
    }
    /**
     * Constant names must match the text before '|' in exitDecision's return strings, because
     * runSession converts it with ExitType.valueOf.
     */
    enum ExitType { PROFIT_PROTECTION, CONTROLLED_LOSS, RISK_LIMIT, SESSION_LIMIT, RUIN }

    /**
     * Card values are stored as 2 to 11, with an ace held as 11.
     */
    static final class Hand {
        final ArrayList<Integer> cards = new ArrayList<>();
        /**
         * Counts every ace as 11, then demotes aces to 1 one at a time while the total exceeds 21;
         * e.g. [11, 11, 9] starts at 31 and stops at 21 after one demotion.
         */
        int total() {
            int total = 0, aces = 0;
            for (int c : cards) { total += c; if (c == 11) aces++; }
            while (total > 21 && aces-- > 0) total -= 10;
            return total;
        }
        /**
         * Soft only when the ace-high raw sum equals total(), meaning no ace was demoted; [11, 6]
         * is soft 17, while [11, 6, 9] is a hard 16.
         */
        boolean soft() { int raw = 0; for (int c : cards) raw += c; return cards.contains(11) && raw == total(); }
        boolean bust() { return total() > 21; }
        /**
         * True for any two-card 21, split hands included; play uses naturalEligible to decide
         * whether such a hand pays as a natural.
         */
        boolean blackjack() { return cards.size() == 2 && total() == 21; }
        String show() { return cards + " (" + total() + ")"; }
    }

    /**
     * Maps 1 to 13 uniformly onto card values: 1 becomes an ace worth 11 and 11 to 13 collapse to
     * 10, so a ten-value card has probability 4/13 on each draw, with replacement.
     */
    static int drawValue(Random r) { int v = r.nextInt(13) + 1; return v == 1 ? 11 : Math.min(v, 10); }
    /**
     * Fills the whole tape from one seeded Random up front, so a seed always yields the same 180
     * values however many cards play uses.
     */
    static int[] tape(long seed) { Random r = new Random(seed); int[] x = new int[TAPE]; for (int i = 0; i < x.length; i++) x[i] = drawValue(r); return x; }
    /**
     * Separates cohorts, sessions and hands with distinct multipliers; e.g. base 129,001, cohort
     * 1, session 2, hand 3 gives 102,159,035. No profile term is included, which is what deals
     * every profile identical cards on a given hand.
     */
    static long handSeed(long base, int cohort, int session, int hand) { return base + cohort * 100_000_007L + session * 1_000_003L + hand * 10_007L; }

    /**
     * Locale.UK fixes the decimal separator, keeping report text and the fingerprint identical
     * across machines.
     */
    static String money(double x) { return String.format(Locale.UK, "£%.2f", x); }
    /**
     * A zero denominator prints 0.00% instead of dividing by zero.
     */
    static String pct(long n, long d) { return String.format(Locale.UK, "%.2f%%", d == 0 ? 0.0 : 100.0 * n / d); }

    /**
     * Strategy keyed on player total and dealer up card, with an ace up card encoded as 11. Every
     * DOUBLE is conditioned on first, so after the first draw only HIT or STAND can come back.
     */
    static Action textbook(Hand h, int up, boolean first) {
        int t = h.total();
        if (h.soft()) {
            if (t >= 19) return Action.STAND;
            if (t == 18) return first && up >= 3 && up <= 6 ? Action.DOUBLE : up >= 9 ? Action.HIT : Action.STAND;
            if (t == 17) return first && up >= 3 && up <= 6 ? Action.DOUBLE : Action.HIT;
            if (t == 15 || t == 16) return first && up >= 4 && up <= 6 ? Action.DOUBLE : Action.HIT;
            if (t == 13 || t == 14) return first && up >= 5 && up <= 6 ? Action.DOUBLE : Action.HIT;
            return Action.HIT;
        }
        if (t >= 17) return Action.STAND;
        if (t >= 13) return up >= 2 && up <= 6 ? Action.STAND : Action.HIT;
        if (t == 12) return up >= 4 && up <= 6 ? Action.STAND : Action.HIT;
        // Hard 11 doubles against every up card except an ace (11).
        if (t == 11) return first && up != 11 ? Action.DOUBLE : Action.HIT;
        // Hard 10 doubles against 2 through 9; a ten-value or ace up card means a hit.
        if (t == 10) return first && up <= 9 ? Action.DOUBLE : Action.HIT;
        if (t == 9) return first && up >= 3 && up <= 6 ? Action.DOUBLE : Action.HIT;
        return Action.HIT;
    }

    /**
     * Pair-splitting table by pair card value and dealer up card: aces and eights always split,
     * tens and fives never, nines split except against 7, 10 or ace.
     */
    static boolean textbookSplit(int card, int up) {
        if (card == 11 || card == 8) return true;
        if (card == 10 || card == 5) return false;
        if (card == 9) return up != 7 && up != 10 && up != 11;
        if (card == 7) return up >= 2 && up <= 7;
        if (card == 6) return up >= 2 && up <= 6;
        if (card == 4) return up == 5 || up == 6;
        if (card == 3 || card == 2) return up >= 2 && up <= 7;
        return false;
    }

    /**
     * net is the signed money change for the round; stake is the total amount put at risk,
     * including split and double additions.
     */
    static final class RoundOutcome { double net; double stake; int doubles; int splits; String trace; }

    /**
     * Deals player, dealer, player, dealer from the tape's front, so the dealer up card is
     * dealer.cards.get(0) and later draws continue from p. A split or double therefore shifts
     * which tape cards later hands and the dealer receive.
     */
    static RoundOutcome play(int[] tape, double wager, double bankrollBeforeRound, Profile profile) {
        int p = 0;
        Hand player = new Hand(), dealer = new Hand();
        player.cards.add(tape[p++]); dealer.cards.add(tape[p++]); player.cards.add(tape[p++]); dealer.cards.add(tape[p++]);

        boolean hasPair = player.cards.get(0).intValue() == player.cards.get(1).intValue();
        boolean aggressive = profile == Profile.AGGRESSION;
        // Splits when the aggression profile holds any pair or the textbook table says so, and
        // only if two wagers fit the pre-round bankroll; e.g. a wager of 30 with a bank of 50
        // cannot split.
        boolean split = hasPair && (aggressive || textbookSplit(player.cards.get(0), dealer.cards.get(0))) && 2 * wager <= bankrollBeforeRound;

        ArrayList<Hand> hands = new ArrayList<>();
        ArrayList<Double> stakes = new ArrayList<>();
        // Hands created by a split cannot score a natural blackjack.
        ArrayList<Boolean> naturalEligible = new ArrayList<>();
        RoundOutcome out = new RoundOutcome();
        out.stake = wager;

        if (split) {
            // Each split hand keeps one pair card and takes the next tape card, hand a before hand
            // b.
            out.splits = 1; out.stake = 2 * wager;
            Hand a = new Hand(), b = new Hand();
            a.cards.add(player.cards.get(0)); b.cards.add(player.cards.get(1));
            a.cards.add(tape[p++]); b.cards.add(tape[p++]);
            hands.add(a); hands.add(b); stakes.add(wager); stakes.add(wager); naturalEligible.add(false); naturalEligible.add(false);
        } else {
            hands.add(player); stakes.add(wager); naturalEligible.add(true);
        }

        // actionStake holds the money already committed this round; a double is allowed only while
        // the total after doubling stays within bankrollBeforeRound.
        double actionStake = out.stake;
        StringBuilder actions = new StringBuilder();
        for (int i = 0; i < hands.size(); i++) {
            Hand h = hands.get(i); boolean first = true;
            // With a two-card 21 on either side no decisions are made; a split hand holding
            // two-card 21 simply stands.
            if (h.blackjack() || dealer.blackjack()) continue;
            while (!h.bust()) {
                // The aggression profile asks to double on every first decision and otherwise
                // follows the textbook table.
                Action a = aggressive && first ? Action.DOUBLE : textbook(h, dealer.cards.get(0), first);
                if (a == Action.STAND) { actions.append("STAND "); break; }
                // An unaffordable DOUBLE falls through to the hit below, so the hand still draws a
                // card and continues.
                if (a == Action.DOUBLE && first && actionStake + stakes.get(i) <= bankrollBeforeRound) {
                    // Doubling adds one more unit of this hand's stake to both running totals,
                    // doubles its settlement stake, takes exactly one card and ends the hand.
                    actionStake += stakes.get(i); out.stake += stakes.get(i); stakes.set(i, stakes.get(i) * 2.0); out.doubles++;
                    h.cards.add(tape[p++]); actions.append("DOUBLE "); break;
                }
                // Any hit clears first, which stops all further doubles for this hand.
                h.cards.add(tape[p++]); first = false; actions.append("HIT ");
            }
        }

        boolean anyPlayer = false; for (Hand h : hands) if (!h.bust()) anyPlayer = true;
        // The dealer draws only when some player hand survives and the dealer has no natural.
        // Because only total() is checked, the dealer also stands on soft 17.
        if (anyPlayer && !dealer.blackjack()) while (dealer.total() < 17) dealer.cards.add(tape[p++]);

        StringBuilder results = new StringBuilder();
        for (int i = 0; i < hands.size(); i++) {
            Hand h = hands.get(i); double s = stakes.get(i); Result result; double net;
            // Checks run in order: natural outcomes apply only to an unsplit hand, then a player
            // bust loses even if the dealer busts too. A natural pays 3:2, so a stake of 2.00 nets
            // 3.00.
            if (naturalEligible.get(i) && h.blackjack() && !dealer.blackjack()) { result = Result.WIN; net = 1.5 * s; }
            else if (naturalEligible.get(i) && dealer.blackjack() && !h.blackjack()) { result = Result.LOSS; net = -s; }
            else if (naturalEligible.get(i) && h.blackjack() && dealer.blackjack()) { result = Result.PUSH; net = 0.0; }
            else if (h.bust()) { result = Result.LOSS; net = -s; }
            else if (dealer.bust() || h.total() > dealer.total()) { result = Result.WIN; net = s; }
            else if (h.total() < dealer.total()) { result = Result.LOSS; net = -s; }
            else { result = Result.PUSH; net = 0.0; }
            // Split rounds join their results with "/", e.g. WIN/LOSS.
            out.net += net; results.append(result).append(i + 1 < hands.size() ? "/" : "");
        }
        // Shows the original two-card player hand and the dealer's full final hand; split hands'
        // cards do not appear.
        out.trace = "Player " + player.show() + " | Dealer up " + dealer.cards.get(0) + " | " + (split ? "SPLIT " : "") + actions.toString().trim() + " | Result " + results + " | Dealer " + dealer.show();
        return out;
    }

    static final class State {
        /**
         * peak and low begin at the starting bank and track extremes after each hand; the streak
         * counters feed the wager rules.
         */
        double bank, peak, low; int wins, losses, pushes, winStreak, lossStreak, doubles, splits; double totalStake, maxBet; String lastReason = "";
    }

    /**
     * Later assignments override earlier ones, so the order of conditions sets priority. The value
     * is truncated to whole pence, raised to at least 1.00, then capped at the current bank.
     */
    static double wager(Profile p, State s, double start, int hand) {
        double value;
        switch (p) {
            case DISCIPLINED:
                value = start * 0.020;
                // E.g. start 100: a bank of 80 bets 1.00, a bank of 112 bets 1.50, and anything in
                // between bets 2.00.
                if (s.bank < start * 0.85) value = start * 0.010;
                else if (s.bank >= start * 1.10) value = start * 0.015;
                break;
            case AMBITION:
                value = start * 0.040;
                if (s.bank >= start * 1.20) value = start * 0.030;
                // A loss streak of two or more overrides the bank-based reduction above it.
                if (s.lossStreak >= 2) value = start * 0.050;
                break;
            case RECOVERY:
                value = start * 0.025;
                if (s.bank < start * 0.85) value = start * 0.040;
                // E.g. start 100 and bank 60: 4.00, then 6.00, then 3.00 if the bank is above its
                // low and that low is at or below 70.
                if (s.bank < start * 0.65) value = start * 0.060;
                if (s.bank > s.low && s.low <= start * 0.70) value = start * 0.030;
                break;
            default:
                // The greater of 10% of start and 20% of bank; e.g. bank 150 gives 30.00, which
                // becomes 45.00 after two straight losses.
                value = Math.max(start * 0.10, s.bank * 0.20);
                if (s.lossStreak >= 2) value = s.bank * 0.30;
                break;
        }
        // floor(value × 100) / 100 truncates, so 2.679 becomes 2.67.
        return Math.min(s.bank, Math.max(1.0, Math.floor(value * 100.0) / 100.0));
    }

    /**
     * Returns "TYPE|reason" or null to keep playing, judged on the state after the current hand.
     * The first matching rule wins, so rule order per profile decides which exit type is reported.
     */
    static String exitDecision(Profile p, State s, double start, int hand) {
        double b = s.bank, peak = s.peak, low = s.low;
        switch (p) {
            case DISCIPLINED:
                if (hand >= 5 && b >= start * 1.10) return "PROFIT_PROTECTION|Reached at least 110% after the minimum observation window.";
                // Needs a deep low, a balance back to 90% of start, and a share of the
                // low-to-start gap recovered; e.g. start 100, low 60 gives 60 + 40 × 0.65 = 86, so
                // 90 exits but 88 does not.
                if (low <= start * 0.70 && b >= start * 0.90 && b >= low + (start - low) * 0.65) return "CONTROLLED_LOSS|Recovered strongly from a severe drawdown; protect the recovery below the starting bankroll.";
                if (b <= start * 0.70) return "RISK_LIMIT|Capital-preservation floor reached.";
                // E.g. a peak of 115 triggers once the bank is between 100.00 and 103.50.
                if (peak >= start * 1.08 && b <= peak * 0.90 && b >= start) return "PROFIT_PROTECTION|A meaningful profit peak has begun to be surrendered.";
                break;
            case AMBITION:
                if (hand >= 6 && b >= start * 1.25) return "PROFIT_PROTECTION|Controlled-ambition target of 125% reached.";
                if (low <= start * 0.60 && b >= start * 0.90 && b >= low + (start - low) * 0.75) return "CONTROLLED_LOSS|Major recovery achieved after deep drawdown.";
                if (b <= start * 0.55) return "RISK_LIMIT|Ambition risk floor reached.";
                if (peak >= start * 1.18 && b <= peak * 0.84 && b >= start * 1.05) return "PROFIT_PROTECTION|Too much of a substantial profit peak has been returned.";
                break;
            case RECOVERY:
                if (hand >= 8 && b >= start * 1.15) return "PROFIT_PROTECTION|Recovery player has moved into a meaningful profit.";
                if (low <= start * 0.75 && b >= start * 0.90 && b >= low + (start - low) * 0.70) return "CONTROLLED_LOSS|At least 70% of the route from the low back to the starting bankroll has been recovered.";
                // Looser second rule for deeper lows; e.g. low 50 needs 50 + 50 × 0.60 = 80 and
                // also at least 82, so 82 is the threshold.
                if (low <= start * 0.55 && b >= start * 0.82 && b >= low + (start - low) * 0.60) return "CONTROLLED_LOSS|Deep-loss recovery exit activated below the original bankroll.";
                if (b <= start * 0.45) return "RISK_LIMIT|Recovery chase must stop at the hard loss boundary.";
                break;
            case AGGRESSION:
                if (hand >= 10 && b >= start * 2.0) return "PROFIT_PROTECTION|Aggressive 2x target reached.";
                if (b <= start * 0.20) return "RISK_LIMIT|Emergency bankroll floor reached.";
                // E.g. a peak of 200 triggers for a bank from 100 up to 130.
                if (peak >= start * 1.75 && b <= peak * 0.65 && b >= start) return "PROFIT_PROTECTION|Extreme profit give-back trigger reached.";
                break;
        }
        return null;
    }

    static final class SessionResult { double end; double peak; double low; int hands; boolean voluntary; boolean ruin; ExitType exitType; String exitReason; String trace; int doubles; int splits; }

    /**
     * Plays each hand on its own seeded tape, stopping at MAX_HANDS, on ruin, or when useExit is
     * set and exitDecision is non-null. With useExit false the same decisions run and show in the
     * trace as would-be exits. keepTrace controls only the per-hand lines; the header and EXIT
     * line are always built.
     */
    static SessionResult runSession(long base, int cohort, int session, double start, Profile profile, boolean useExit, boolean keepTrace) {
        State s = new State(); s.bank = s.peak = s.low = start; StringBuilder trace = new StringBuilder();
        trace.append(profile.label).append("\nSESSION ").append(session + 1).append(" | START ").append(money(start)).append("\n");
        SessionResult result = new SessionResult();
        // The 0.00001 threshold treats tiny floating-point remainders as an empty bankroll.
        for (int hand = 1; hand <= MAX_HANDS && s.bank > 0.00001; hand++) {
            double before = s.bank; double wager = wager(profile, s, start, hand);
            RoundOutcome o = play(tape(handSeed(base, cohort, session, hand)), wager, s.bank, profile);
            // The bank is clamped at zero so a loss can never leave a negative balance.
            s.bank = Math.max(0.0, s.bank + o.net); s.peak = Math.max(s.peak, s.bank); s.low = Math.min(s.low, s.bank);
            // maxBet records the base wager only, not amounts added by splits or doubles.
            s.doubles += o.doubles; s.splits += o.splits; s.totalStake += o.stake; s.maxBet = Math.max(s.maxBet, wager);
            // A push resets both streaks, so lossStreak counts only unbroken losses.
            if (o.net > 0) { s.wins++; s.winStreak++; s.lossStreak = 0; } else if (o.net < 0) { s.losses++; s.lossStreak++; s.winStreak = 0; } else { s.pushes++; s.lossStreak = 0; s.winStreak = 0; }
            String exit = exitDecision(profile, s, start, hand);
            // '|' is swapped for ':' so the exit text does not clash with the trace's column
            // separators.
            if (keepTrace) trace.append(String.format(Locale.UK, "HAND %02d | before %s | wager %s | after %s | peak %s | low %s | %s | %s%n", hand, money(before), money(wager), money(s.bank), money(s.peak), money(s.low), o.trace, exit == null ? "CONTINUE" : exit.replace('|', ':')));
            result.hands = hand;
            if (useExit && exit != null) {
                // A limit of 2 splits on the first '|' only, leaving the reason text whole.
                String[] parts = exit.split("\\|", 2); result.voluntary = true; result.exitType = ExitType.valueOf(parts[0]); result.exitReason = parts[1]; break;
            }
        }
        result.end = s.bank; result.peak = s.peak; result.low = s.low; result.doubles = s.doubles; result.splits = s.splits;
        // A zero bank is labelled RUIN even if an exit rule fired on the same hand; voluntary
        // keeps its value in that case.
        result.ruin = s.bank <= 0.00001; if (result.ruin) { result.exitType = ExitType.RUIN; result.exitReason = "Bankroll exhausted."; } else if (!result.voluntary) { result.exitType = ExitType.SESSION_LIMIT; result.exitReason = "Maximum 30-hand session completed."; }
        trace.append("EXIT | hand ").append(result.hands).append(" | balance ").append(money(result.end)).append(" | ").append(result.exitType).append(" | ").append(result.exitReason).append("\n"); result.trace = trace.toString();
        return result;
    }

    /**
     * Holds counts and running sums; averages are formed only at report time by dividing by n.
     */
    static final class Stats { long n, voluntary, ruins, profitExits, controlledLossExits, riskLimitExits; double walkBalance, counterfactual30, walkHand, peak, low, protectedValue; long protectedPositive; }

    /**
     * Each session and profile is run with exits on and again forced to the end on the same seeds.
     * saved = actual.end − forced.end, so leaving at 92.00 when hand 30 would end at 80.00 adds
     * 12.00 and counts toward protectedPositive.
     */
    static EnumMap<Profile, Stats> cohort(long base, int cohort, double start) { EnumMap<Profile, Stats> map = new EnumMap<>(Profile.class); for (Profile p : Profile.values()) map.put(p, new Stats()); for (int s = 0; s < SESSIONS; s++) { for (Profile p : Profile.values()) {
        SessionResult actual = runSession(base, cohort, s, start, p, true, false); SessionResult forced = runSession(base, cohort, s, start, p, false, false); Stats st = map.get(p); st.n++; st.walkBalance += actual.end; st.counterfactual30 += forced.end; st.walkHand += actual.hands; st.peak += actual.peak; st.low += actual.low; double saved = actual.end - forced.end; st.protectedValue += saved; if (saved > 0) st.protectedPositive++; if (actual.voluntary) st.voluntary++; if (actual.ruin) st.ruins++; if (actual.exitType == ExitType.PROFIT_PROTECTION) st.profitExits++; else if (actual.exitType == ExitType.CONTROLLED_LOSS) st.controlledLossExits++; else if (actual.exitType == ExitType.RISK_LIMIT) st.riskLimitExits++; } } return map; }

    static void appendTable(StringBuilder b, String cohortName, EnumMap<Profile, Stats> map, double start) {
        b.append(cohortName).append(" - STARTING BANKROLL ").append(money(start)).append("\n");
        b.append("=".repeat(92)).append("\n");
        b.append(String.format(Locale.UK, "%-37s %9s %15s %15s %10s %13s%n", "PERSONALITY", "AVG HAND", "AVG WALK-AWAY", "AVG AT HAND 30", "RUIN", "VALUE SAVED"));
        // Every average divides by n, which equals SESSIONS here.
        for (Profile p : Profile.values()) { Stats s = map.get(p); b.append(String.format(Locale.UK, "%-37s %9.2f %15s %15s %10s %13s%n", p.label, s.walkHand / s.n, money(s.walkBalance / s.n), money(s.counterfactual30 / s.n), pct(s.ruins, s.n), money(s.protectedValue / s.n))); }
        b.append("\nDETAILED EXIT MIX\n");
        for (Profile p : Profile.values()) { Stats s = map.get(p); b.append(p.label).append(" | voluntary ").append(pct(s.voluntary, s.n)).append(" | profit protection ").append(pct(s.profitExits, s.n)).append(" | controlled loss ").append(pct(s.controlledLossExits, s.n)).append(" | risk limit ").append(pct(s.riskLimitExits, s.n)).append(" | exit beat hand-30 balance ").append(pct(s.protectedPositive, s.n)).append("\n"); }
        b.append('\n');
    }

    /**
     * Tables appear in a fixed order: primary £100, primary £1,000, holdout £100, holdout £1,000.
     * This text feeds the fingerprint, so any wording change alters it.
     */
    static String summary(EnumMap<Profile, Stats>[] primary, EnumMap<Profile, Stats>[] holdout) {
        StringBuilder b = new StringBuilder(); b.append("DETERMINISTIC BLACKJACK DECISION ENGINE RESEARCH\nPHASE 1.29 - THE RATIONAL WALK-AWAY EXPERIMENT\n\n");
        b.append("RESEARCH QUESTION\n-----------------\nWhich fixed player personality produces the strongest practical walk-away outcome during a maximum 30-hand session, and can a balance below the starting bankroll sometimes be a rational recovery exit?\n\n");
        b.append("DESIGN\n------\nFour fixed personalities receive identical deterministic hand seeds. Each profile may leave voluntarily according to rules based only on current and previous information: bankroll, peak, low, drawdown, recovery, streak, wager and elapsed hands. Every session is replayed with the exit rule disabled to obtain the same profile's counterfactual balance at hand 30.\n\n");
        appendTable(b, "PRIMARY COHORT", primary[0], STARTS[0]); appendTable(b, "PRIMARY COHORT", primary[1], STARTS[1]); appendTable(b, "INDEPENDENT HOLDOUT", holdout[0], STARTS[0]); appendTable(b, "INDEPENDENT HOLDOUT", holdout[1], STARTS[1]);
        b.append("INTERPRETATION\n--------------\nAVG WALK-AWAY is the money actually retained when the profile's policy ends the session. AVG AT HAND 30 is the counterfactual result when that same profile is forced to continue. VALUE SAVED is walk-away balance minus counterfactual hand-30 balance. A positive value means the exit policy protected money on average.\n\nThe controlled-loss category is central to this phase. It is activated only after a material drawdown and subsequent recovery. It therefore does not permit a player to arrive with £100 and immediately leave at £90; it tests whether £90 can become rational after first falling much lower.\n\nSCIENTIFIC LIMITATION\n---------------------\nThe policies tested here are explicit candidate rules, not a proof of a universally optimal stopping rule. Phase 1.30 should vary thresholds and session lengths, and Phase 1.31 should consolidate only findings that replicate.\n"); return b.toString();
    }

    /**
     * Session indexes 3, 17 and 42 appear as sessions 4, 18 and 43 because runSession adds one
     * when printing.
     */
    static String profileFile(Profile profile, double start, long base, int cohort) { StringBuilder b = new StringBuilder("PHASE 1.29 - REPRESENTATIVE HAND HISTORIES\n" + profile.label + "\nSTARTING BANKROLL " + money(start) + "\n\n"); for (int s : new int[] {3, 17, 42}) { SessionResult actual = runSession(base, cohort, s, start, profile, true, true); SessionResult forced = runSession(base, cohort, s, start, profile, false, false); b.append(actual.trace).append("COUNTERFACTUAL BALANCE IF FORCED TO HAND 30: ").append(money(forced.end)).append("\nVALUE PROTECTED BY EXIT: ").append(money(actual.end - forced.end)).append("\n\n"); } return b.toString(); }

    /**
     * Index 42 in cohort 0 at £100 is the session the header calls Session 43.
     */
    static String sameCards(long base) { StringBuilder b = new StringBuilder("PHASE 1.29 - SAME DETERMINISTIC HAND SEEDS, ALL PLAYER PROFILES\n\nSession 43, starting bankroll £100. Each profile receives the same per-hand deterministic card tape. Different decisions and wagers can consume the tape differently within a hand.\n\n"); for (Profile p : Profile.values()) { SessionResult actual = runSession(base, 0, 42, STARTS[0], p, true, true); SessionResult forced = runSession(base, 0, 42, STARTS[0], p, false, false); b.append(actual.trace).append("FORCED HAND-30 BALANCE: ").append(money(forced.end)).append("\n\n"); } return b.toString(); }

    /**
     * Reads only the primary cohorts, in STARTS order and then profile order.
     */
    static String observations(EnumMap<Profile, Stats>[] primary) { StringBuilder b = new StringBuilder("PHASE 1.29 - AUTOMATED OBSERVATIONS\n\n"); for (int i = 0; i < STARTS.length; i++) for (Profile p : Profile.values()) { Stats s = primary[i].get(p); b.append(p.label).append(" at ").append(money(STARTS[i])).append(": average walk-away ").append(money(s.walkBalance / s.n)).append(" at hand ").append(String.format(Locale.UK,"%.2f", s.walkHand / s.n)).append("; forced hand-30 average ").append(money(s.counterfactual30 / s.n)).append("; average value protected ").append(money(s.protectedValue / s.n)).append(".\n"); } b.append("\nThese observations are generated directly from the primary cohort and require holdout comparison before publication conclusions are frozen.\n"); return b.toString(); }

    /**
     * Lowercase hex with two digits per byte, giving 64 characters.
     */
    static String hash(String text) throws Exception { byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)); StringBuilder b = new StringBuilder(); for (byte x : d) b.append(String.format("%02x", x)); return b.toString(); }
    /**
     * Files.writeString creates or truncates the named file in the working directory.
     */
    static void write(String name, String text) throws Exception { Files.writeString(Path.of(name), text, StandardCharsets.UTF_8); }

    public static void main(String[] args) throws Exception {
        EnumMap<Profile, Stats>[] primary = new EnumMap[STARTS.length]; EnumMap<Profile, Stats>[] holdout = new EnumMap[STARTS.length];
        // Primary and holdout share cohort indexes but use different base seeds, so their cards
        // are independent.
        for (int i = 0; i < STARTS.length; i++) { primary[i] = cohort(PRIMARY_SEED, i, STARTS[i]); holdout[i] = cohort(HOLDOUT_SEED, i, STARTS[i]); }
        String summaryText = summary(primary, holdout); write("Phase_1_29_Summary_Statistics.txt", summaryText);
        write("Phase_1_29_Player_A_Disciplined_Textbook_Hands.txt", profileFile(Profile.DISCIPLINED, STARTS[0], PRIMARY_SEED, 0));
        write("Phase_1_29_Player_B_Controlled_Ambition_Hands.txt", profileFile(Profile.AMBITION, STARTS[0], PRIMARY_SEED, 0));
        write("Phase_1_29_Player_C_Recovery_Player_Hands.txt", profileFile(Profile.RECOVERY, STARTS[0], PRIMARY_SEED, 0));
        write("Phase_1_29_Player_D_Maximum_Aggression_Hands.txt", profileFile(Profile.AGGRESSION, STARTS[0], PRIMARY_SEED, 0));
        String sameCardsText = sameCards(PRIMARY_SEED); write("Phase_1_29_Same_Cards_All_Player_Profiles.txt", sameCardsText);
        write("Phase_1_29_Observations.txt", observations(primary));
        // Only the summary and same-card text are hashed; the other written files do not affect
        // the fingerprint.
        String fingerprint = hash(summaryText + sameCardsText); write("Phase_1_29_Replay_Verification.txt", "PHASE 1.29 DETERMINISTIC REPLAY VERIFICATION\n\nPrimary seed: " + PRIMARY_SEED + "\nHoldout seed: " + HOLDOUT_SEED + "\nEvidence SHA-256: " + fingerprint + "\nA second complete execution must reproduce this exact fingerprint.\n");
        write("Phase_1_29_README.txt", "DETERMINISTIC BLACKJACK PHASE 1.29 PACKAGE\n\nBegin with Phase_1_29_Summary_Statistics.txt.\n\nThe package includes the complete Java source, genuine compiled output, four player-profile hand-history files, one same-card comparison, observations, replay verification, and the preserved Phase 1.28 package.\n\nResearch Director: Jordan Sample\nPublication Author: ChatGPT (OpenAI)\n");
        System.out.print(summaryText + "\nPHASE 1.29 REPLAY FINGERPRINT: " + fingerprint + "\n");
    }
}
