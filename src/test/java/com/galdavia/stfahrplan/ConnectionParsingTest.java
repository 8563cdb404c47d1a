package com.galdavia.stfahrplan;

import com.galdavia.stfahrplan.entities.Journey;
import com.galdavia.stfahrplan.entities.Operator;
import com.galdavia.stfahrplan.entities.Track;

import org.json.JSONObject;
import org.junit.Test;

import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules the planner's answers are read with: Journey, Track and Operator from plain JSON. */
public class ConnectionParsingTest extends AppTestBase {

    static String point(String time, String platforms) {
        return "{'name':'Meran','place':'Meran','ref':{'id':'1001'},'dateTime':{'date':'05.03.2026','time':'" + time + "'}" + platforms + "}";
    }

    static JSONObject leg(String platforms0, String platforms1, int minutes, String product, String type, String opCode) throws Exception {
        return new JSONObject("{'points':[" + point("08:10", platforms0) + "," + point("10:25", platforms1) + "],'timeMinute':'" + minutes
                + "','mode':{'product':'" + product + "','number':'10610','destID':'1002'" + (type == null ? "" : ",'trainType':'" + type + "'")
                + ",'diva':{'operator':'Op','opCode':'" + opCode + "'}}}");
    }

    static Journey journey(String duration, int changes, String fares) throws Exception {
        return new Journey(new JSONObject("{'duration':'" + duration + "','interchange':'" + changes + "','itdFare':{'fares':[" + fares
                .replaceAll(",$", "") + "]},'legs':[" + leg("", "", 38, "Regionalzug", "R", "99") + "]}"));
    }

    static String fare(String name, int from, int to, String price) {
        return "{'name':'" + name + "','priceBrutto':'" + price + "','fromPR':'" + from + "','toPR':'" + to + "'},";
    }

    @Test
    public void journeyDurationAndTariffPrice() throws Exception {
        Results.tariff = "SENIOR";
        Journey direct = journey("01:25:00", 0, fare("STANDARD", 0, 0, "4.15") + fare("SENIOR", 0, 0, "2.05") + fare("SENIOR", 0, 1, "9.00"));
        assertEquals("1:25", direct.Duration);
        assertEquals(2.05f, direct.Price, 0.001);
        // With changes only the whole-trip fare (fromPR 0, toPR > 0) counts, not the fares per leg.
        Journey changing = journey("12:30:00", 1, fare("SENIOR", 0, 0, "1.00") + fare("SENIOR", 1, 1, "1.20") + fare("SENIOR", 0, 1, "3.75"));
        assertEquals("12:30", changing.Duration);
        assertEquals(3.75f, changing.Price, 0.001);
        assertEquals(-1f, journey("00:38:00", 0, fare("SENIOR", 0, 1, "3.75") + fare("STANDARD", 0, 0, "4.15")).Price, 0.001);
        assertEquals(-1f, journey("00:38:00", 1, fare("SENIOR", 0, 0, "2.05") + fare("SENIOR", 1, 1, "1.20")).Price, 0.001);
    }

    @Test
    public void trackTimesPlatformsOperatorOverridesAndClassification() throws Exception {
        Track t = new Track(leg(",'platformName':'3','plannedPlatformName':'2'", ",'platformName':'','plannedPlatformName':'5'", 135, "Regionalzug", "R", "99"));
        assertEquals(new GregorianCalendar(2026, 2, 5, 8, 10).getTime(), t.StartTime);
        assertEquals(new GregorianCalendar(2026, 2, 5, 10, 25).getTime(), t.ArrivalTime);
        assertEquals("2:15", t.Duration);
        assertEquals("3", t.StartPlatform);
        assertEquals("5", t.DestinationPlatform);
        assertEquals(99, t.Operator.ID);
        assertEquals("10610", t.TrainNumber);
        assertEquals(1002, t.DirectionID);
        t = new Track(leg("", "", 5, "Citybus", null, "25"));
        assertEquals("0:05", t.Duration);
        assertNull(t.StartPlatform);
        assertEquals(24, t.Operator.ID);
        assertEquals("Citybus", t.Operator.Name);
        t = new Track(leg("", "", 5, "Funicolare/Standseil", null, "7"));
        assertEquals(9803, t.Operator.ID);
        assertEquals("Mendelbahn", t.Operator.Name);
        String[] types = {"R", "RV", "Niederflurzug", "EC", "AV", "REG"};
        int[] classes = {1, 2, 3, 6, 7, 0};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], classes[i], new Track(leg("", "", 5, "Zug", types[i], "99")).Classification);
        }
    }

    @Test
    public void operatorCodesAndWalkingLegs() throws Exception {
        String[] codes = {"99", "4", "25", "50", "54", "41", "7"};
        String[] names = {"99 Trenitalia", "4 SASA", "25 SAD", "50 SAD", "54 SAD", "9801 Rittner Bahn", "7 Op"};
        for (int i = 0; i < codes.length; i++) {
            Operator o = new Operator(new JSONObject("{'operator':'Op','opCode':'" + codes[i] + "'}"));
            assertEquals(names[i], o.ID + " " + o.Name);
        }
        Operator walk = new Operator(new JSONObject("{'operator':'','opCode':''}"));
        assertEquals("9999 Fu\u00dfweg", walk.ID + " " + walk.Name);
    }
}
