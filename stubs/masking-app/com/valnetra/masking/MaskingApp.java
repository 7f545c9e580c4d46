/*
 * Stand-in of the data masking application, for trying the upgrade tool; it is not the
 * application. Launched as "server <conf path>" like the application, it says that it is up with
 * that config and runs until it is stopped with SIGTERM.
 */
package com.valnetra.masking;

public final class MaskingApp {

    public static void main(String[] args) throws InterruptedException {
        if (args.length != 2 || !"server".equals(args[0])) {
            System.err.println("Usage: MaskingApp server <conf path>");
            System.exit(2);
        }
        System.out.println("MaskingApp stand-in up with config " + args[1]);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("MaskingApp stand-in stopping")));
        Thread.currentThread().join();
    }
}
