/*
 * Runs a console loop that reads a line, parses it as an integer and calls the matching
 * ExampleScenarioN.main with an empty argument array, repeating until 0 is entered. Nothing links
 * the labels printed by printMenu to the cases in the switch, so the two lists must be kept in
 * step by hand. Each scenario runs on the menu's own thread, so the menu waits until that scenario
 * returns. A scenario that calls System.exit ends the whole process, menu included;
 * ExampleScenario10 does this when its properties or credentials fail.
 */
package co.alvovio.ankasecure.sdk.examples;

import java.util.Scanner;

/**
 * An interactive menu to quickly run each example scenario.
 */
public class ExampleMenu {

    public static void main(String[] args) {
        Scanner scanner = new Scanner(System.in);
        boolean exit = false;

        while (!exit) {
            printMenu();
            System.out.print("Enter the number of the example to run (or '0' to exit): ");
            // Reading a whole line leaves no stray newline behind for the Enter pause further
            // down. Once standard input is closed, nextLine throws NoSuchElementException, and
            // nothing here catches it.
            String input = scanner.nextLine();

            int choice;
            try {
                choice = Integer.parseInt(input);
            } catch (NumberFormatException e) {
                // Anything parseInt rejects lands here, such as an empty line, "abc" or " 3" with
                // a leading space. The continue goes straight back to the menu and skips the Enter
                // pause.
                System.out.println("Invalid input. Please enter a valid number.");
                continue;
            }

            switch (choice) {
                case 0:
                    exit = true;
                    System.out.println("Exiting Example Menu. Goodbye!");
                    // Setting exit and then using continue skips the Enter pause, so the loop
                    // condition is checked again at once and the loop ends.
                    continue;
                case 1:
                    // Each scenario gets an empty array rather than args, so command-line
                    // arguments given to the menu never reach a scenario.
                    ExampleScenario1.main(new String[0]);
                    break;
                case 2:
                    ExampleScenario2.main(new String[0]);
                    break;
                case 3:
                    ExampleScenario3.main(new String[0]);
                    break;
                case 4:
                    ExampleScenario4.main(new String[0]);
                    break;
                case 5:
                    ExampleScenario5.main(new String[0]);
                    break;
                case 6:
                    ExampleScenario6.main(new String[0]);
                    break;
                case 7:
                    ExampleScenario7.main(new String[0]);
                    break;
                case 8:
                    ExampleScenario8.main(new String[0]);
                    break;
                case 9:
                    ExampleScenario9.main(new String[0]);
                    break;
                case 10:
                    ExampleScenario10.main(new String[0]);
                    break;
                case 11:
                    ExampleScenario11.main(new String[0]);
                    break;
                case 12:
                    ExampleScenario12.main(new String[0]);
                    break;
                case 13:
                    ExampleScenario13.main(new String[0]);
                    break;
                case 14:
                    ExampleScenario14.main(new String[0]);
                    break;
                case 15:
                    ExampleScenario15.main(new String[0]);
                    break;
                case 16:
                    ExampleScenario16.main(new String[0]);
                    break;
                default:
                    // Numbers outside 0 to 16, for example 17 or -2, reach this branch and still
                    // go through the Enter pause below.
                    System.out.println("Invalid selection. Please choose a valid example number.");
                    break;
            }

            System.out.println("\nPress Enter to return to the menu...");
            scanner.nextLine(); // Wait until user hits Enter.
        }

        // Closing the Scanner also closes System.in, so nothing later in this process can read the
        // console.
        scanner.close();
    }

    /**
     * The numbers printed here are only labels; the switch in main decides which scenario actually
     * runs.
     */
    private static void printMenu() {
        System.out.println("========================================");
        System.out.println("   AnkaSecure CLI - Example Menu   ");
        System.out.println("========================================");
        System.out.println("1  - ExampleScenario1: Asymmetric Encrypt/Decrypt (Streaming)");
        System.out.println("2  - ExampleScenario2: Sign/Verify (Streaming)");
        System.out.println("3  - ExampleScenario3: Symmetric Encrypt/Decrypt (Streaming)");
        System.out.println("4  - ExampleScenario4: Asymmetric Re-encrypt (Streaming)");
        System.out.println("5  - ExampleScenario5: ML-KEM-512 Encrypt/Decrypt (Non-Streaming)");
        System.out.println("6  - ExampleScenario6: Dilithium5 Sign/Verify (Non-Streaming)");
        System.out.println("7  - ExampleScenario7: AES-256 Encrypt/Decrypt (Non-Streaming)");
        System.out.println("8  - ExampleScenario8: EC-521 to ML-KEM-768 Re-encrypt (Non-Streaming)");
        System.out.println("9  - ExampleScenario9: RSA-2048 to Dilithium3 Re-sign (Non-Streaming)");
        System.out.println("10 - ExampleScenario10: Asymmetric Public Key Utility");
        System.out.println("11 - ExampleScenario11: Sign Dilithium5 and Verify (Public Key Utility)");
        System.out.println("12 - ExampleScenario12: Re-sign Streaming (RSA-2048 to FALCON-1024)");
        System.out.println("13 - ExampleScenario13: Import PKCS#12 and Perform Sign/Encrypt");
        System.out.println("14 - ExampleScenario14: Key Management & License Checks (ML-KEM-768)");
        System.out.println("15 - ExampleScenario15: Dilithium5 Sign/Verify (Streaming)");
        System.out.println("16 - ExampleScenario16: ML-KEM-1024 Encrypt/Decrypt (Streaming)");
        System.out.println("0  - Exit");
        System.out.println("========================================");
    }
}
