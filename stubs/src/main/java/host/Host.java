/* Stand-in of the host platform, for running the module here. */
package host;

import java.util.ArrayList;
import java.util.List;

/** One run of the host: its store and its log. The platform's static services reach it here. */
public class Host {
    private static Host current = new Host();

    private final Store store = new Store();
    private final List<String> log = new ArrayList<>();

    public static Host current() {
        return current;
    }

    public static Host start() {
        current = new Host();
        return current;
    }

    public Store store() {
        return store;
    }

    public void log(String line) {
        log.add(line);
    }

    public List<String> logLines() {
        return log;
    }
}
