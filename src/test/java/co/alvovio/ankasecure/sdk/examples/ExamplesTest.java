/*
 * Runs each SDK example program in its own child JVM through ChildJvm.run, in one directory
 * prepared once by ChildJvm.initialisedWorkDir with CLIENT_ID and CLIENT_SECRET. The runs go
 * against a service started for the class and stopped after it. scenario(n) is the common gate
 * every run passes: exit 0, empty stderr, no "WARNING" or "Mismatch" in stdout, and the "SCENARIO
 * n END" marker. The parameterized test then looks for each scenario's own success line, while
 * scenario 14 and the menu get checks of their own. All runs share one service and one directory,
 * so they are not isolated from each other.
 */
package co.alvovio.ankasecure.sdk.examples;

import static co.alvovio.ankasecure.ChildJvm.CLIENT_ID;
import static co.alvovio.ankasecure.ChildJvm.CLIENT_SECRET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.alvovio.ankasecure.ChildJvm;
import co.alvovio.ankasecure.ChildJvm.Result;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.StandInServer;

/** Each example program run on its own, and the menu, in a directory where init was run. */
class ExamplesTest {

    private static StandInServer standIn;
    private static Path dir;

    @BeforeAll
    static void startServiceAndInit() throws IOException {
        standIn = ChildJvm.startStandIn();
        dir = ChildJvm.initialisedWorkDir(standIn, CLIENT_ID, CLIENT_SECRET);
    }

    @AfterAll
    static void stopService() {
        standIn.stop();
    }

    private static Result scenario(int n) {
        // The main class name is built from n; for example, n = 7 runs ExampleScenario7. The null
        // argument passes no stdin text.
        Result r = ChildJvm.run(dir, null, "co.alvovio.ankasecure.sdk.examples.ExampleScenario" + n);
        assertEquals(0, r.exit(), r.toString());
        assertEquals("", r.err(), "scenario " + n + " wrote errors");
        // Exit status and stderr are not the only signal: a stdout holding either word fails the
        // run too.
        assertFalse(r.out().contains("WARNING") || r.out().contains("Mismatch"), r.out());
        assertTrue(r.out().contains("SCENARIO " + n + " END"), r.out());
        return r;
    }

    /**
     * Columns are split on '|' and trimmed, so "7 | SCENARIO 7: ..." gives n = 7 and the text
     * after the pipe. Scenario 14 is left out of this table and checked in its own test.
     */
    @ParameterizedTest(name = "scenario {0}")
    @CsvSource(delimiter = '|', value = {
        "1 | Decrypted content matches the original plaintext.",
        "2 | Signature verified successfully.",
        "3 | Success: Decrypted content matches the original.",
        "4 | Success! Final decrypted data matches the original.",
        "5 | SCENARIO 5: Success! Decrypted text matches original.",
        "6 | SCENARIO 6: Success! Decrypted text matches original.",
        "7 | SCENARIO 7: Success! Decrypted content matches the original.",
        "8 | SCENARIO 8: Success! Final decrypted data matches the original.",
        "9 | SCENARIO 9: Success! New signature is valid.",
        "10 | SCENARIO 10: Success! Decrypted content matches the original.",
        "11 | SCENARIO 11: Success! Signature verified correctly.",
        "12 | SCENARIO 12: Success! Re-signed signature is valid (streaming).",
        "13 | SCENARIO 13: Success! Decrypted content matches the original.",
        "15 | SCENARIO 15: Success! Verified signature via utility-stream with exported public key.",
        "16 | SCENARIO 16: Success! Decrypted data matches the original."})
    void scenarioFinishesItsFlow(int n, String successLine) {
        String out = scenario(n).out();
        assertTrue(out.contains(successLine), out);
    }

    @Test
    void scenario14ManagesKeysAndReadsTheLicence() {
        String out = scenario(14).out();
        // Only the fixed prefix of the key id up to the underscore is matched; whatever follows it
        // is not checked.
        assertTrue(out.contains("SCENARIO 14: Removed key -> scenario14Kem768_"), out);
        assertTrue(out.contains("SCENARIO 14: Re-imported public key as -> scenario14Kem768_"), out);
        // The licence block is matched with its exact line break and two-space indent, for client
        // id myAppId and plan STANDARD.
        assertTrue(out.contains("License Info for myAppId:\n  Plan Type     : STANDARD"), out);
    }

    @Test
    void menuRejectsBadEntriesRunsAScenarioAndExits() {
        // Each input line is one answer in order. "seven" must give the not-a-number message, 42
        // the invalid-selection message, 7 runs scenario 7 and 0 leaves the menu; the empty lines
        // sit between these answers.
        Result r = ChildJvm.run(dir, "seven\n42\n\n7\n\n0\n", "co.alvovio.ankasecure.sdk.examples.ExampleMenu");
        assertEquals(0, r.exit(), r.toString());
        assertEquals("", r.err());
        assertTrue(r.out().contains("Invalid input. Please enter a valid number."), r.out());
        assertTrue(r.out().contains("Invalid selection. Please choose a valid example number."), r.out());
        // Seeing scenario 7's own success line proves the menu really ran the scenario, not only
        // that it accepted the choice.
        assertTrue(r.out().contains("SCENARIO 7: Success! Decrypted content matches the original."), r.out());
        assertTrue(r.out().contains("Exiting Example Menu. Goodbye!"), r.out());
    }
}
