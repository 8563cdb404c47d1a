// Stands in for the train-status service (www.viaggiatreno.it, .../resteasy/viaggiatreno/...) that GetDelay
// calls over plain http; requests reach this server as proxy requests through http.proxyHost/http.proxyPort.
package standin;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TrainStatus {
    private final TripPlanner planner;
    private final JSONObject states;
    private final Map<Long, JSONObject> stations;

    TrainStatus(TripPlanner planner, JSONObject states, Map<Long, JSONObject> stations) {
        this.planner = planner;
        this.states = states;
        this.stations = stations;
    }

    static String code(long station) { return String.format(Locale.ROOT, "S%05d", station); }

    static long epoch(LocalDateTime t) { return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(); }

    private String name(long station) throws JSONException { return stations.get(station).getString("nit").toUpperCase(Locale.ROOT); }

    private int delay(String number) {
        JSONObject s = states.optJSONObject(number);
        return s == null ? 0 : s.optInt("delay", 0);
    }

    /** "NUMBER - ORIGIN|NUMBER-SCODE-RUNDATEMS\n" for a known train number, "" otherwise. The run is today's,
     *  or yesterday's while that one has not arrived yet. */
    String autocomplete(String number) throws JSONException {
        LocalDate today = LocalDate.now();
        TripPlanner.Leg run = planner.trainRun(number, today.minusDays(1));
        if (run == null) return "";
        if (epoch(run.arr) + delay(number) * 60000L <= System.currentTimeMillis()) run = planner.trainRun(number, today);
        long origin = run.line.stops[run.from];
        return number + " - " + name(origin) + "|" + number + "-" + code(origin) + "-" + epoch(run.start.toLocalDate().atStartOfDay()) + "\n";
    }

    /** The state of the run of the train on the day of runDateMs at the current time, or null if unknown. */
    String andamento(String number, long runDateMs) throws JSONException {
        LocalDate day = Instant.ofEpochMilli(runDateMs).atZone(ZoneId.systemDefault()).toLocalDate();
        TripPlanner.Leg run = planner.trainRun(number, day);
        if (run == null) return null;
        JSONObject state = states.optJSONObject(number);
        boolean cancelled = state != null && state.optBoolean("cancelled", false);
        int delay = delay(number);
        long now = System.currentTimeMillis();
        JSONObject o = new JSONObject().put("numeroTreno", Long.parseLong(number)).put("dataPartenzaTreno", runDateMs)
                .put("idOrigine", code(run.line.stops[run.from])).put("origine", name(run.line.stops[run.from]))
                .put("idDestinazione", code(run.line.stops[run.to])).put("destinazione", name(run.line.stops[run.to]));
        JSONArray stops = new JSONArray();
        for (int i = run.from; ; i += run.step()) {
            // Every stop gets the same fixed delay from trains.json, added to the planned time,
            // and it only shows once that time has passed. The real train-status service reports
            // delays observed live, stop by stop.
            long planned = epoch(run.at(i)), actual = planned + delay * 60000L;
            boolean passed = !cancelled && actual <= now;
            stops.put(new JSONObject().put("id", code(run.line.stops[i])).put("stazione", name(run.line.stops[i]))
                    .put("tipoFermata", i == run.from ? "P" : i == run.to ? "A" : "F")
                    .put("programmata", planned).put("effettiva", passed ? (Object) actual : JSONObject.NULL)
                    .put("ritardo", passed ? delay : 0));
            if (i == run.to) break;
        }
        boolean departed = epoch(run.dep) + delay * 60000L <= now;
        if (cancelled) {
            o.put("fermate", new JSONArray()).put("fermateSoppresse", stops).put("provvedimento", 1).put("ritardo", 0);
        } else {
            o.put("fermate", stops).put("fermateSoppresse", new JSONArray()).put("provvedimento", 0).put("ritardo", departed ? delay : 0);
        }
        return o.toString();
    }
}
