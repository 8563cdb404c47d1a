// Stands in for the journey planner's trip service (XML_TRIP_REQUEST2 under SFWebservice.BASE_URL):
// trips between two stations computed from the line data, and the later trips of a session (tripNext).
package standin;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TripPlanner {
    static final String[] TARIFFS = {"STANDARD", "ALTOADIGEPASS", "SENIOR"};
    static final double[] FACTORS = {1.0, 0.6, 0.5};
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

    static final class Line {
        String operator, product, trainType, number;
        int opCode, trainBase, first, last, headway;
        long[] stops;
        int[] min;
        String[][] pl;

        int trips() { return (last - first) / headway + 1; }

        int index(long station) {
            for (int i = 0; i < stops.length; i++) if (stops[i] == station) return i;
            return -1;
        }

        /** Minutes from the start of a trip in direction dir (0 = data order, 1 = reverse) to stop i. */
        int offset(int dir, int i) { return dir == 0 ? min[i] : min[min.length - 1] - min[i]; }
    }

    /** One ride on a line from stop index from to stop index to, or a walk when line is null. */
    static final class Leg {
        Line line;
        int dir, k;
        LocalDateTime start, dep, arr;
        int from, to;
        long walkFrom, walkTo;

        LocalDateTime at(int i) { return start.plusMinutes(line.offset(dir, i)); }

        int step() { return dir == 0 ? 1 : -1; }

        String number() { return line.trainBase > 0 ? String.valueOf(line.trainBase + 2 * k + dir) : line.number; }
    }

    static final class Trip {
        final List<Leg> legs = new ArrayList<>();
        Trip(Leg... l) { for (Leg x : l) legs.add(x); }
        LocalDateTime dep() { return legs.get(0).dep; }
        LocalDateTime arr() { return legs.get(legs.size() - 1).arr; }
        int changes() { return legs.size() - 1; }
    }

    static final class Session {
        long origin, destination;
        LocalDateTime time;
        boolean departure, leastInterchange;
        int maxChanges, shown;
        String lang;
    }

    final List<Line> lines = new ArrayList<>();
    final int transfer, maxWait;
    final Map<Long, JSONObject> stations;
    final Map<String, Session> sessions = new ConcurrentHashMap<>();

    TripPlanner(JSONObject data, Map<Long, JSONObject> stations) throws JSONException {
        this.stations = stations;
        transfer = data.getInt("transferMinutes");
        maxWait = data.getInt("maxWaitMinutes");
        JSONArray arr = data.getJSONArray("lines");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Line l = new Line();
            l.operator = o.getString("operator");
            l.opCode = o.getInt("opCode");
            l.product = o.getString("product");
            l.trainType = o.optString("trainType", null);
            l.trainBase = o.optInt("trainBase", 0);
            l.number = o.optString("number", "");
            l.first = minutes(o.getString("first"));
            l.last = minutes(o.getString("last"));
            l.headway = o.getInt("headway");
            JSONArray st = o.getJSONArray("stops");
            l.stops = new long[st.length()];
            l.min = new int[st.length()];
            l.pl = new String[st.length()][];
            for (int j = 0; j < st.length(); j++) {
                JSONObject s = st.getJSONObject(j);
                l.stops[j] = s.getLong("id");
                l.min[j] = s.getInt("min");
                JSONArray p = s.optJSONArray("pl");
                l.pl[j] = p == null ? new String[]{"", ""} : new String[]{p.getString(0), p.getString(1)};
            }
            lines.add(l);
        }
    }

    static int minutes(String hhmm) { return LocalTime.parse(hhmm).toSecondOfDay() / 60; }

    /** The run of a Trenitalia train number on the given service day, from its first to its last stop, or null. */
    Leg trainRun(String number, LocalDate day) {
        long n;
        try { n = Long.parseLong(number); } catch (NumberFormatException e) { return null; }
        for (Line l : lines) {
            long v = n - l.trainBase;
            if (l.trainBase > 0 && v >= 0 && v < 2L * l.trips()) {
                int dir = (int) (v % 2);
                int last = l.stops.length - 1;
                return leg(l, dir, (int) (v / 2), day, dir == 0 ? 0 : last, dir == 0 ? last : 0);
            }
        }
        return null;
    }

    static Leg leg(Line l, int dir, int k, LocalDate day, int from, int to) {
        Leg g = new Leg();
        g.line = l; g.dir = dir; g.k = k; g.from = from; g.to = to;
        // Every run is generated from one fixed pattern, repeated every headway minutes from first
        // to last and identical on every day. The real journey planner works from published
        // timetables instead.
        g.start = day.atStartOfDay().plusMinutes(l.first + (long) k * l.headway);
        g.dep = g.at(from);
        g.arr = g.at(to);
        return g;
    }

    /** All rides on line l from station a to station b on the days around day, ordered by departure. */
    static List<Leg> legs(Line l, long a, long b, LocalDate day) {
        List<Leg> res = new ArrayList<>();
        int ia = l.index(a), ib = l.index(b);
        if (ia < 0 || ib < 0 || ia == ib) return res;
        int dir = ia < ib ? 0 : 1;
        for (int d = -1; d <= 2; d++)
            for (int k = 0; k < l.trips(); k++) res.add(leg(l, dir, k, day.plusDays(d), ia, ib));
        return res;
    }

    String handle(Map<String, String> q) throws JSONException {
        Session s;
        int from;
        String sid = q.get("sessionID");
        if ("tripNext".equals(q.get("command"))) {
            s = sessions.get(sid);
            if (s == null) return answer(sid, new JSONArray());
            synchronized (s) {
                from = s.shown;
                s.shown += Integer.parseInt(q.getOrDefault("calcNumberOfTrips", "4"));
                return answer(sid, trips(s, from));
            }
        }
        s = new Session();
        s.origin = Long.parseLong(q.get("name_origin"));
        s.destination = Long.parseLong(q.get("name_destination"));
        s.time = LocalDateTime.of(Integer.parseInt(q.get("itdDateYear")), Integer.parseInt(q.get("itdDateMonth")),
                Integer.parseInt(q.get("itdDateDay")), Integer.parseInt(q.get("itdTimeHour")), Integer.parseInt(q.get("itdTimeMinute")));
        s.departure = !"arr".equals(q.get("itdTripDateTimeDepArr"));
        s.maxChanges = Integer.parseInt(q.getOrDefault("maxChanges", "9"));
        s.leastInterchange = "LEASTINTERCHANGE".equals(q.get("routeType"));
        s.lang = "it".equals(q.get("language")) ? "it" : "de";
        s.shown = Integer.parseInt(q.getOrDefault("calcNumberOfTrips", "6"));
        sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, s);
        return answer(sid, trips(s, 0));
    }

    static String answer(String sid, JSONArray trips) throws JSONException {
        JSONArray params = new JSONArray()
                .put(new JSONObject().put("name", "requestID").put("value", "1"))
                .put(new JSONObject().put("name", "sessionID").put("value", sid == null ? "" : sid));
        return new JSONObject().put("parameters", params).put("trips", trips).toString();
    }

    /** The session's first s.shown trips; those before index prev and those after it are each shown in time order. */
    JSONArray trips(Session s, int prev) throws JSONException {
        List<Trip> all = search(s);
        int n = Math.min(s.shown, all.size());
        prev = Math.min(prev, n);
        Comparator<Trip> show = Comparator.comparingInt((Trip t) -> s.leastInterchange ? t.changes() : 0)
                .thenComparing(Trip::dep).thenComparing(Trip::arr);
        List<Trip> a = new ArrayList<>(all.subList(0, prev)), b = new ArrayList<>(all.subList(prev, n));
        a.sort(show);
        b.sort(show);
        a.addAll(b);
        JSONArray res = new JSONArray();
        for (Trip t : a) res.put(json(t, s.lang));
        return res;
    }

    /** All trips for the session's request, in the order they are handed out. */
    List<Trip> search(Session s) {
        LocalDate day = s.time.toLocalDate();
        List<Trip> c = new ArrayList<>();
        for (Line l : lines)
            for (Leg g : legs(l, s.origin, s.destination, day)) c.add(new Trip(g));
        if (s.maxChanges >= 1) {
            for (Line a : lines)
                for (Line b : lines) {
                    if (a == b) continue;
                    for (long x : a.stops) {
                        if (x == s.origin || x == s.destination || b.index(x) < 0) continue;
                        List<Leg> second = legs(b, x, s.destination, day);
                        Map<Leg, Trip> best = new IdentityHashMap<>();
                        for (Leg g1 : legs(a, s.origin, x, day)) {
                            for (Leg g2 : second) {
                                if (g2.dep.isBefore(g1.arr.plusMinutes(transfer))) continue;
                                if (g2.dep.isAfter(g1.arr.plusMinutes(maxWait))) break;
                                Trip t = best.get(g2);
                                if (t == null || g1.dep.isAfter(t.dep())) best.put(g2, new Trip(g1, g2));
                                break;
                            }
                        }
                        c.addAll(best.values());
                    }
                }
        }
        double m = meters(s.origin, s.destination);
        if (m < 1000) {
            Leg w = new Leg();
            w.walkFrom = s.origin;
            w.walkTo = s.destination;
            long walk = Math.max(1, Math.round(m / 70));
            w.dep = s.departure ? s.time : s.time.minusMinutes(walk);
            w.arr = w.dep.plusMinutes(walk);
            c.add(new Trip(w));
        }
        c.removeIf(t -> s.departure ? t.dep().isBefore(s.time) : t.arr().isAfter(s.time));
        Comparator<Trip> order = Comparator.comparingInt((Trip t) -> s.leastInterchange ? t.changes() : 0);
        order = s.departure ? order.thenComparing(Trip::dep).thenComparing(Trip::arr)
                : order.thenComparing(Trip::arr, Comparator.reverseOrder()).thenComparing(Trip::dep, Comparator.reverseOrder());
        c.sort(order);
        return c;
    }

    double meters(long a, long b) {
        JSONObject p = stations.get(a), q = stations.get(b);
        if (p == null || q == null) return Double.MAX_VALUE;
        double la1 = Math.toRadians(p.optDouble("la")), la2 = Math.toRadians(q.optDouble("la"));
        double dla = la2 - la1, dlo = Math.toRadians(q.optDouble("lo") - p.optDouble("lo"));
        double h = Math.pow(Math.sin(dla / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dlo / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    JSONObject json(Trip t, String lang) throws JSONException {
        JSONObject j = new JSONObject();
        long total = Duration.between(t.dep(), t.arr()).toMinutes();
        j.put("duration", String.format(Locale.ROOT, "%02d:%02d:00", total / 60, total % 60));
        j.put("interchange", String.valueOf(t.changes()));
        JSONArray legs = new JSONArray(), fares = new JSONArray();
        double km = 0;
        for (int i = 0; i < t.legs.size(); i++) {
            Leg g = t.legs.get(i);
            JSONObject leg = new JSONObject();
            leg.put("timeMinute", String.valueOf(Duration.between(g.dep, g.arr).toMinutes()));
            JSONObject mode = new JSONObject();
            if (g.line == null) {
                leg.put("points", new JSONArray().put(point(g.walkFrom, g.dep, "", lang)).put(point(g.walkTo, g.arr, "", lang)));
                mode.put("name", "Fußweg").put("product", "Fußweg").put("number", "")
                        .put("diva", new JSONObject().put("operator", "").put("opCode", ""));
            } else {
                Line l = g.line;
                leg.put("points", new JSONArray().put(point(l.stops[g.from], g.dep, l.pl[g.from][g.dir], lang))
                        .put(point(l.stops[g.to], g.arr, l.pl[g.to][g.dir], lang)));
                mode.put("name", (l.trainType != null ? l.trainType : l.product) + " " + g.number())
                        .put("product", l.product).put("number", g.number())
                        .put("destID", String.valueOf(l.stops[g.dir == 0 ? l.stops.length - 1 : 0]))
                        .put("diva", new JSONObject().put("operator", l.operator).put("opCode", String.valueOf(l.opCode)));
                if (l.trainType != null) mode.put("trainType", l.trainType);
                double legKm = 0;
                for (int s = g.from; s != g.to; s += g.step()) legKm += meters(l.stops[s], l.stops[s + g.step()]) / 1000;
                km += legKm;
                if (t.changes() > 0) fares(fares, legKm, i, i);
            }
            leg.put("mode", mode);
            legs.put(leg);
        }
        if (t.legs.get(0).line != null) {
            fares(fares, km, 0, t.changes());
            j.put("itdFare", new JSONObject().put("fares", fares));
        }
        j.put("legs", legs);
        return j;
    }

    /** One fare per tariff for the partial routes from..to: 1.50 plus 0.10 per km, scaled per tariff, to 5 cents. */
    static void fares(JSONArray arr, double km, int from, int to) throws JSONException {
        for (int i = 0; i < TARIFFS.length; i++) {
            double price = Math.round(FACTORS[i] * (1.5 + 0.1 * km) * 20) / 20.0;
            arr.put(new JSONObject().put("name", TARIFFS[i]).put("priceBrutto", String.format(Locale.ROOT, "%.2f", price))
                    .put("fromPR", String.valueOf(from)).put("toPR", String.valueOf(to)));
        }
    }

    JSONObject point(long id, LocalDateTime time, String platform, String lang) throws JSONException {
        JSONObject st = stations.get(id);
        return new JSONObject()
                .put("name", st == null ? String.valueOf(id) : st.getString("it".equals(lang) ? "nit" : "nde"))
                .put("place", st == null ? "" : st.getString("it".equals(lang) ? "zit" : "zde"))
                .put("ref", new JSONObject().put("id", String.valueOf(id)))
                .put("dateTime", new JSONObject().put("date", DATE.format(time)).put("time", TIME.format(time)))
                .put("platformName", platform).put("plannedPlatformName", platform);
    }
}
