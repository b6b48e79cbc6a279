// Console commands that run the relay stand-in (RelayServer) inside the session:
//   relay start PORT TOKEN [https]   prints "relay URL" (and "pin HEX" over https)
//   relay post JSON                  adds alerts, e.g. {"calls":[{"id":"c1","from":"Ann"}]}, and
//                                    waits up to 3 s for the app's poll to take them
//   relay stop
package host;

public final class RelayCommands {
    private static RelayServer relay;

    static void install() {
        Console.register("relay", rest -> {
            String[] p = rest.split("\\s+", 2);
            if (p[0].equals("start")) {
                String[] a = p.length > 1 ? p[1].split("\\s+") : new String[0];
                if (relay != null) relay.stop();
                relay = RelayServer.start(Integer.parseInt(a[0]), a.length > 1 ? a[1] : "", a.length > 2 && a[2].equals("https"));
                Console.print("relay " + relay.url() + (relay.fingerprint() != null ? " pin " + relay.fingerprint() : ""));
            } else if (relay == null) {
                Console.print("relay not started");
            } else if (p[0].equals("post")) {
                Console.print("relay added " + relay.post(p.length > 1 ? p[1] : ""));
                for (int i = 0; i < 60 && !relay.delivered(); i++) Thread.sleep(50);
                // The app hands what it took to the main thread; settle runs it.
                Thread.sleep(100);
            } else if (p[0].equals("stop")) {
                relay.stop();
                relay = null;
            } else {
                Console.print("unknown relay command " + p[0]);
            }
        });
    }
}
