package com.ralnevan.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LocationRecord's freshness (best provider) and similarity rules. */
@RunWith(RobolectricTestRunner.class)
public class LocationRecordTest {
	private static final long T = 1700000000000L;
	private static final long MINUTE = 60000L;

	private static LocationData lookup(double lat, double lon, Float accuracy, long time) {
		Location location = new Location("test");
		location.setLatitude(lat);
		location.setLongitude(lon);
		if (accuracy != null)
			location.setAccuracy(accuracy);
		location.setTime(time);
		return new LocationData(location);
	}

	private static LocationRecord record(LocationData cell, LocationData wifi, LocationData gps) {
		LocationRecord record = new LocationRecord();
		record.setCellLookup(cell);
		record.setWifiLookup(wifi);
		record.setGpsLookup(gps);
		return record;
	}

	private static CellTower tower(int lac, int cellId) {
		CellTower tower = new CellTower();
		tower.setMcc(262);
		tower.setMnc(2);
		tower.setLac(lac);
		tower.setCellId(cellId);
		tower.setPrimary(true);
		return tower;
	}

	@Test
	public void anAccurateLookupWinsUnlessTheOtherIsFiveMinutesNewer() {
		LocationData gps = lookup(52.0, 13.0, 10f, T);
		// an accurate fix beats a newer one without accuracy until that one is 5 minutes newer
		LocationRecord record = record(lookup(52.0, 13.0, null, T + 4 * MINUTE), null, gps);
		assertEquals("gps", record.getBestProvider());
		assertSame(gps, record.getBestLookup());
		assertEquals("cell", record(lookup(52.0, 13.0, null, T + 5 * MINUTE), null, gps).getBestProvider());
		// both accurate: the more accurate one wins until the other is more than 5 minutes newer
		assertEquals("gps", record(null, lookup(52.0, 13.0, 50f, T + 5 * MINUTE), gps).getBestProvider());
		assertEquals("wifi", record(null, lookup(52.0, 13.0, 50f, T + 6 * MINUTE), gps).getBestProvider());
		// neither has accuracy: the newest wins
		assertEquals("wifi", record(lookup(52.0, 13.0, null, T), lookup(52.0, 13.0, null, T + 1000), null).getBestProvider());
		// three lookups: an old inaccurate cell lookup loses to wifi, wifi to the more accurate gps
		assertEquals("gps", record(lookup(52.0, 13.0, null, T), lookup(52.0, 13.0, 50f, T + MINUTE),
				lookup(52.0, 13.0, 10f, T + 8 * MINUTE)).getBestProvider());
		// lookups of the same time are all weighed: the accurate gps fix beats the cell lookup
		assertEquals("gps", record(lookup(52.0, 13.0, null, T), null, lookup(52.0, 13.0, 10f, T)).getBestProvider());
		assertEquals("", new LocationRecord().getBestProvider());
		assertNull(new LocationRecord().getBestLookup());
	}

	@Test
	public void recordsAreSimilarAtTheSamePlaceAndEqualOnlyForTheSameReadings() {
		LocationRecord first = record(lookup(52.5200, 13.4050, 300f, T), null, null);
		first.getCellTowers().add(tower(100, 1));
		first.getWifiNetworks().add(new WifiAccessPoint("00:11:22:33:44:55", "home", -50, true));
		// a new fix 150 m away within its accuracy, another tower of the same area, another access point of the same network
		LocationRecord second = record(lookup(52.5210, 13.4065, 300f, T + MINUTE), null, null);
		second.getCellTowers().add(tower(100, 2));
		second.getWifiNetworks().add(new WifiAccessPoint("00:11:22:33:44:66", "home", -70, true));
		assertTrue(first.isSimilar(second));
		assertFalse(first.equals(second));

		LocationRecord repeated = record(lookup(52.5200, 13.4050, 300f, T), null, null);
		repeated.getCellTowers().add(tower(100, 1));
		repeated.getWifiNetworks().add(new WifiAccessPoint("00:11:22:33:44:55", "home", -60, true));
		assertTrue(first.equals(repeated));

		LocationRecord far = record(lookup(52.5300, 13.4050, 300f, T), null, null);
		far.getCellTowers().add(tower(100, 1));
		far.getWifiNetworks().add(new WifiAccessPoint("00:11:22:33:44:55", "home", -50, true));
		assertFalse("1 km away", first.isSimilar(far));

		LocationRecord otherArea = record(lookup(52.5200, 13.4050, 300f, T), null, null);
		otherArea.getCellTowers().add(tower(200, 1));
		otherArea.getWifiNetworks().add(new WifiAccessPoint("00:11:22:33:44:55", "home", -50, true));
		assertFalse("another location area", first.isSimilar(otherArea));

		LocationRecord withGps = record(lookup(52.5200, 13.4050, 300f, T), null, lookup(52.5200, 13.4050, 5f, T));
		withGps.getCellTowers().add(tower(100, 1));
		withGps.getWifiNetworks().add(new WifiAccessPoint("00:11:22:33:44:55", "home", -50, true));
		assertFalse("a GPS lookup only one has", first.isSimilar(withGps));
	}
}
