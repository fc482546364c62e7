/*
 * Tests a screen script that asks for Health Connect read permissions and reads records through
 * Jevilhealth. Each test inserts records into the Health Connect client and in most cases grants
 * the read permissions. It then serves and starts a one-screen project whose on-create script
 * writes the permission answer and a summary of the read into two text layers. Finally it lets the
 * app settle and compares the texts the screen shows.
 */
package kr.co.garmerio.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.records.DistanceRecord;
import androidx.health.connect.client.records.ExerciseSessionRecord;
import androidx.health.connect.client.records.HeartRateRecord;
import androidx.health.connect.client.records.SleepSessionRecord;
import androidx.health.connect.client.records.StepsRecord;
import androidx.health.connect.client.units.Length;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import host.Phone;

/** A screen script reads Health Connect records through Jevilhealth. */
@RunWith(RobolectricTestRunner.class)
public class HealthJobsTest {

    /**
     * The read permissions the tests grant as a set; with all five granted, the permission check
     * answers true.
     */
    static final String[] READ = {"android.permission.health.READ_HEART_RATE", "android.permission.health.READ_STEPS",
            "android.permission.health.READ_DISTANCE", "android.permission.health.READ_SLEEP", "android.permission.health.READ_EXERCISE"};

    /** One screen whose script checks permissions, reads the last seven days and shows what came back. */
    static String project() {
        // The read line is r, the result flag and any error, then for each type its name, record
        // count and sum of v. For example, Steps:2/3500 comes from two records of 1000 and 2500
        // steps.
        String script = "Jevilhealth.checkAndRequestPermissions(function(ok){ data.perm = 'perm ' + ok; Jevil.update(); });"
                + "Jevilhealth.requestHealthData(function(res){"
                + " var out = 'r ' + res.r + (res.error ? ' ' + res.error : '');"
                + " for (var i = 0; i < res.list.length; i++) { var t = res.list[i]; var sum = 0;"
                + "  for (var j = 0; j < t.data.length; j++) sum += t.data[j].v;"
                + "  out += ' ' + t.type + ':' + t.data.length + '/' + sum; }"
                + " data.health = out; Jevil.update(); });";
        // Two text layers, for data.perm and data.health, come in that order, so texts lists the
        // permission line before the read line.
        return "{\"project\":{\"name\":\"Health\",\"host\":\"https://api.health.example\",\"declared\":{}},"
                + "\"cloudJsonMap\":{\"b1\":{\"name\":\"root\",\"_class\":\"group\",\"frame\":{\"x\":0,\"y\":0,\"w\":360,\"h\":200},\"layers\":["
                + text("p", "perm", 10) + "," + text("h", "health", 60) + "]}},"
                + "\"tabletCloudJsonMap\":{},\"landscapeCloudJsonMap\":{},\"tabletLandscapeCloudJsonMap\":{},"
                + "\"block\":{\"b1\":{\"name\":\"main\"}},"
                + "\"screenMap\":{\"s1\":{\"name\":\"main\",\"splash\":true,\"list\":[{\"block_id\":\"b1\"}],"
                + "\"javascript_on_create\":" + org.json.JSONObject.quote(script) + "}}}";
    }

    /**
     * Builds a 360 by 40 text layer at height y, bound through textContent to the data key given.
     */
    static String text(String name, String key, int y) {
        return "{\"name\":\"" + name + "\",\"_class\":\"text\",\"frame\":{\"x\":0,\"y\":" + y + ",\"w\":360,\"h\":40},"
                + "\"textSpec\":{\"text\":\"x\",\"textColor\":\"#000000\",\"textSize\":12},\"textContent\":\"" + key + "\"}";
    }

    /** One clock reading for all records, so each record's length is exact however slow the run. */
    static final Instant NOW = Instant.now();

    static Instant daysAgo(int days, int hour) {
        // daysAgo(1, 2) is 26 hours before NOW. Every record inserted below ends within seven days
        // except the steps record nine days back.
        return NOW.minus(Duration.ofDays(days)).minus(Duration.ofHours(hour));
    }

    @Test
    public void scriptReadsTheLastSevenDaysOfRecords() throws Exception {
        shadowOf(Phone.app()).grantPermissions(READ);
        HealthConnectClient store = HealthConnectClient.getOrCreate(Phone.app());
        // Expected values, traced: one heart-rate record with two samples gives 2 entries and
        // 60+80 = 140. Steps give 1000+2500 = 3500, with the nine-day record left out. Distance
        // gives 1200+300 = 1500. Sleep gives 8 h plus 6 h = 14, so its v is in hours. Exercise
        // gives two one-hour sessions as 120, so its v is in minutes.
        store.insertRecords(Arrays.asList(
                new HeartRateRecord(daysAgo(1, 2), daysAgo(1, 1), Arrays.asList(
                        new HeartRateRecord.Sample(daysAgo(1, 2), 60), new HeartRateRecord.Sample(daysAgo(1, 1), 80))),
                new StepsRecord(daysAgo(1, 5), daysAgo(1, 4), 1000), new StepsRecord(daysAgo(3, 5), daysAgo(3, 4), 2500),
                new StepsRecord(daysAgo(9, 5), daysAgo(9, 4), 7000),
                new DistanceRecord(daysAgo(2, 3), daysAgo(2, 2), new Length(1200.0)), new DistanceRecord(daysAgo(4, 3), daysAgo(4, 2), new Length(300.0)),
                new SleepSessionRecord(daysAgo(2, 12), daysAgo(2, 4)), new SleepSessionRecord(daysAgo(5, 12), daysAgo(5, 6)),
                new ExerciseSessionRecord(daysAgo(1, 8), daysAgo(1, 7)), new ExerciseSessionRecord(daysAgo(6, 8), daysAgo(6, 7))));

        // The settle after startProject runs any callbacks that are still pending.
        Activity screen = Phone.startProject("9100000000001", project());
        Phone.settle();
        assertEquals(Arrays.asList("perm true",
                "r true HeartRate:2/140 Steps:2/3500 Distance:2/1500 Sleep:2/14 Exercise:2/120"), Phone.texts(screen));
    }

    @Test
    public void moreRecordsThanOnePageAllComeBack() throws Exception {
        shadowOf(Phone.app()).grantPermissions(READ);
        List<StepsRecord> steps = new ArrayList<>();
        // 1001 one-second records of one step each, one more than 1000, so a count and sum of 1001
        // show that every page was read.
        for (int i = 0; i < 1001; i++) {
            steps.add(new StepsRecord(daysAgo(1, 5).plusSeconds(i), daysAgo(1, 5).plusSeconds(i + 1), 1));
        }
        HealthConnectClient.getOrCreate(Phone.app()).insertRecords(steps);
        Activity screen = Phone.startProject("9100000000001", project());
        Phone.settle();
        assertTrue(Phone.texts(screen).toString(), Phone.texts(screen).get(1).contains(" Steps:1001/1001 "));
    }

    @Test
    public void withoutPermissionTheCheckFailsAndTheReadReportsTheMissingPermission() throws Exception {
        // No permission is granted in this test, so both the check and the read fail.
        HealthConnectClient.getOrCreate(Phone.app()).insertRecords(Collections.singletonList(
                new StepsRecord(daysAgo(1, 5), daysAgo(1, 4), 1000)));
        Activity screen = Phone.startProject("9100000000001", project());
        Phone.settle();
        // Heart rate, read first, is left out quietly; the steps read reports what is missing.
        assertEquals(Arrays.asList("perm false", "r false Caller doesn't have android.permission.health.READ_STEPS"), Phone.texts(screen));
    }
}
