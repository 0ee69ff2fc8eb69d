/*
 * Tests DBHelper and UserValues rules directly against the Robolectric database. It covers the
 * home-page cache and its update time, and the order and unread count of messages and tickets. It
 * also checks how record pushes merge into saved records, keeping and unkeeping products, and the
 * once-a-day info flag. The time-based checks compare against DBHelper.dateFormat output, and one
 * test moves the default time zone and puts it back.
 */
package calnozo.m.sonostartv.database;

import static org.junit.Assert.*;

import android.content.Context;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import calnozo.m.sonostartv.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class DatabaseRulesTest {
	Context app;
	DBHelper db;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		// Created after TestSupport.reset has nulled the DBHelper singleton, so each test gets a
		// fresh helper.
		db = DBHelper.createDBHelper(app);
	}

	@Test
	public void homeCacheAndUpdateTime() throws Exception {
		// With nothing stored the update time reads 1900-01-01. The next call returns the current
		// time, so the first read itself records now.
		assertEquals("1900-01-01", db.getUpdateTime("TV999"));
		assertNow(() -> db.getUpdateTime("TV999"));

		// When nothing is stored, the given JSON is kept even with update_status 0, so v is 1. A
		// later status-0 JSON is ignored and v stays 1. Only update_status 1 replaces the stored
		// copy, so v is 3, and the one-argument read returns that copy.
		assertEquals(1, db.getHomePageJsonObject("TV999", "{\"update_status\":\"0\",\"v\":1}").getInt("v"));
		assertEquals(1, db.getHomePageJsonObject("TV999", "{\"update_status\":\"0\",\"v\":2}").getInt("v"));
		assertEquals(1, db.getHomePageJsonObject("TV999").getInt("v"));
		assertEquals(3, db.getHomePageJsonObject("TV999", "{\"update_status\":\"1\",\"v\":3}").getInt("v"));
		assertEquals(3, db.getHomePageJsonObject("TV999").getInt("v"));
	}

	@Test
	public void messagesAndTicketsNewestFirstAndUnreadCount() throws Exception {
		List<Value> messages = new ArrayList<>();
		messages.add(new MessageData(new JSONObject("{\"message_id\":\"new\",\"recvtime\":\"2026-01-03 10:00:00\"}")));
		messages.add(new MessageData(new JSONObject("{\"message_id\":\"old\",\"recvtime\":\"2026-01-01 10:00:00\"}")));
		db.SaveValue("Messaage", messages);
		TicketData ticket = new TicketData(new JSONObject("{\"ticket_id\":\"mid\",\"recvtime\":\"2026-01-02 10:00:00\"}"));
		db.SaveValue("Ticket", ticket);

		List<String> order = new ArrayList<>();
		for (Value v : db.getAllMessageData("TV999")) {
			order.add(v.getID());
		}
		// Messages and the ticket come back as one list sorted newest first by recvtime, so the
		// ticket falls between the two messages. All three start unread.
		assertEquals(Arrays.asList("new", "mid", "old"), order);
		assertEquals(3, db.getALLUnReadMessage());
		ticket.setRead(1);
		// Marking the ticket read and saving it with UpdataValue lowers the unread count from 3 to
		// 2.
		db.UpdataValue("Ticket", ticket);
		assertEquals(2, db.getALLUnReadMessage());

		// times the app stamps itself: an afternoon one is newer than a morning one
		Calendar day = new GregorianCalendar(2026, 0, 4, 10, 0);
		messages.clear();
		// Both times are written with DBHelper.dateFormat, at hours 10 and 14. pm must sort first,
		// so the formatted hour has to order the afternoon after the morning.
		messages.add(new MessageData(new JSONObject().put("message_id", "am").put("recvtime", DBHelper.dateFormat.format(day.getTime()))));
		day.set(Calendar.HOUR_OF_DAY, 14);
		messages.add(new MessageData(new JSONObject().put("message_id", "pm").put("recvtime", DBHelper.dateFormat.format(day.getTime()))));
		db.SaveValue("Messaage", messages);
		assertEquals("pm", db.getAllMessageData("TV999").get(0).getID());

		// a pushed message without a receive time is stamped now
		assertNow(() -> new MessageData(new JSONObject("{\"message_id\":\"x\"}")).getTime());
	}

	@Test
	public void recordUpdatesAndKeeps() throws Exception {
		// made where it is now afternoon: the receive time keeps its afternoon hour
		TimeZone zone = TimeZone.getDefault();
		// Sets the zone offset to 14 minus the current UTC hour, so local time is about 14:00. For
		// example, at 09 UTC the zone is GMT+05:00, and at 23 UTC it is GMT-09:00.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 14 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
		RecordData made;
		try {
			made = new RecordData(new JSONObject(
					"{\"querykey\":\"Q1\",\"videoprogram\":\"午後廚房\",\"matchdata\":[{\"Product_ID\":\"P101\"}]}"),
					"TV999", "1", "/files/CDVS/a.jpg");
		} finally {
			// Restored in finally, so later tests keep the machine's zone even if the constructor
			// throws.
			TimeZone.setDefault(zone);
		}
		// Hour 14 or 15 is accepted because the UTC hour can roll over between computing the
		// offset and building the record.
		assertTrue(made.getRecvTime(), made.getRecvTime().matches("\\d{4}-\\d\\d-\\d\\d 1[45]:\\d\\d:\\d\\d"));
		assertEquals("[{\"Product_ID\":\"P101\"}]", made.getMatchdata());
		db.SaveValue("Record", made);
		// the same record coming back as push data carries no picture, type or tvtype
		db.UpdataValue("Record", new RecordData(new JSONObject("{\"querykey\":\"Q1\",\"matchdata\":[]}"), null, null, null));
		// push data for a recognition this device never made adds nothing
		db.UpdataValue("Record", new RecordData(new JSONObject("{\"querykey\":\"Q2\",\"matchdata\":[]}"), null, null, null));
		// One record remains after both pushes. Q1's matchdata became [] while the jpeg and tvtype
		// from its first save stayed, and Q2, never saved, was not added.
		List<RecordData> records = db.getRecordData("TV999");
		assertEquals(1, records.size());
		assertEquals("/files/CDVS/a.jpg", records.get(0).getJpeg());
		assertEquals("TV999", records.get(0).getTvtype());
		assertEquals("[]", records.get(0).getMatchdata());

		// The kept product carries its own tvtype in the JSON. isCollect finds it by product ID
		// and tvtype, and deleteKeep removes it, so the TV999 keep list ends empty.
		db.SaveValue("Keep", new KeepData(new JSONObject("{\"Product_ID\":\"P101\",\"Product_Imgurl\":\"i\","
				+ "\"Product_Pageurl\":\"u\",\"Product_Name\":\"鍋具組\",\"Product_Brand\":\"好味\","
				+ "\"Product_Type_Color\":\"#E06030\",\"Product_Type_Name\":\"美食\",\"tvtype\":\"TV999\"}")));
		assertTrue(db.isCollect("P101", "TV999"));
		db.deleteKeep("P101", "TV999");
		assertFalse(db.isCollect("P101", "TV999"));
		assertEquals(0, db.getKeepData("TV999").size());
	}

	@Test
	public void infoShownOncePerDay() throws Exception {
		UserValues values = UserValues.getInstance(app);
		// A key with no stored date reads true, meaning the info is still to show. setInfoDate
		// stores today, after which the key reads false.
		assertTrue(values.getInfoData("1"));
		values.setInfoDate("1");
		assertFalse(values.getInfoData("1"));
		// Writes yesterday, 86400000 ms ago, for key 2 straight into the InfoDate preferences in
		// UserValues' own format. A stored date that isn't today makes the info show again.
		app.getSharedPreferences("InfoDate", Context.MODE_PRIVATE).edit()
				.putString("2", UserValues.dateFormat.format(new Date(System.currentTimeMillis() - 86400000L))).commit();
		assertTrue(values.getInfoData("2"));
	}

	/** The value is the current time in the app's layout (read between two clock readings). */
	private static void assertNow(Callable<String> value) throws Exception {
		String before = DBHelper.dateFormat.format(new Date());
		String got = value.call();
		String after = DBHelper.dateFormat.format(new Date());
		// If the clock passes a second boundary between the two readings, the value can match
		// either string, so both are accepted.
		assertTrue(got, got.equals(before) || got.equals(after));
	}
}
