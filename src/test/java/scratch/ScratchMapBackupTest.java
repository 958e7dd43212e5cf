package scratch;

import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.location.Location;
import android.os.ParcelFileDescriptor;
import com.braranex.nearme.GBGApplication;
import com.braranex.nearme.GBGBackupAgent;
import com.braranex.nearme.GBGMapActivity;
import com.braranex.nearme.Params;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.ShadowBackupDataOutput;
import uk.braranex.gbg.locations.LocatableItem;
import uk.braranex.gbg.locations.LocationType;
import uk.braranex.gbg.locations.SearchResultItem;

@RunWith(RobolectricTestRunner.class)
public class ScratchMapBackupTest
{
	private List<BackupDataEntity> backup(Context c, boolean print) throws Exception
	{
		GBGBackupAgent agent = Robolectric.buildBackupAgent(GBGBackupAgent.class).create().get();
		File dir = Files.createTempDirectory("bk").toFile();
		ParcelFileDescriptor newState = ParcelFileDescriptor.open(new File(dir, "new"), ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
		BackupDataOutput out = new BackupDataOutput(newState.getFileDescriptor());
		agent.onBackup(null, out, newState);
		List<BackupDataEntity> ents = ((ShadowBackupDataOutput) Shadow.extract(out)).getEntities();
		System.out.println("ENTITIES " + ents.size());
		for (BackupDataEntity e : ents)
			System.out.println("  " + e.key() + " " + e.dataSize());
		BackupDataInputBuilder b = BackupDataInputBuilder.newBuilder();
		for (BackupDataEntity e : ents)
			b.addEntity(e);
		c.deleteFile("comments4");
		c.deleteFile("favourites4");
		c.deleteDatabase(GBGApplication.getMyGuideDBName());
		File prefs = new File(c.getDataDir(), "shared_prefs/PREFERENCE.xml");
		prefs.delete();
		agent.onRestore(b.build(), 1, newState);
		System.out.println("RESTORED comments4=" + new File(c.getFilesDir(), "comments4").exists() + " favourites4=" + new File(c.getFilesDir(), "favourites4").exists()
			+ " db=" + c.getDatabasePath(GBGApplication.getMyGuideDBName()).exists() + " prefs=" + prefs.exists());
		return ents;
	}

	private void data(Context c) throws Exception
	{
		try (FileOutputStream fos = c.openFileOutput("comments4", Context.MODE_PRIVATE)) { fos.write("c1".getBytes()); }
		try (FileOutputStream fos = c.openFileOutput("favourites4", Context.MODE_PRIVATE)) { fos.write("f1".getBytes()); }
		SQLiteDatabase db = c.openOrCreateDatabase(GBGApplication.getMyGuideDBName(), Context.MODE_PRIVATE, null);
		db.execSQL("create table t(a)");
		db.close();
		GBGApplication.getSharedPreferences().edit().putString("k", "v").commit();
	}

	@Test
	public void backupPlain() throws Exception
	{
		Context c = RuntimeEnvironment.getApplication();
		data(c);
		System.out.println("PLAIN");
		backup(c, true);
	}

	@Test
	@Config(shadows = ShadowFileBackupHelperBase.class)
	public void backupShadowed() throws Exception
	{
		Context c = RuntimeEnvironment.getApplication();
		data(c);
		System.out.println("SHADOWED");
		backup(c, true);
	}

	@Test
	public void mapOverview() throws Exception
	{
		GBGApplication app = (GBGApplication) RuntimeEnvironment.getApplication();
		app.preload(app);
		Intent i = new Intent(app, GBGMapActivity.class);
		Params.setIsOverview(i, true);
		Params.setResultList(i, new SearchResultItem[] { new SearchResultItem(60001, LocationType.PUB), new SearchResultItem(60002, LocationType.PUB), new SearchResultItem(60005, LocationType.PUB) });
		Location l = new Location("test");
		l.setLatitude(51.51);
		l.setLongitude(-0.12);
		Params.setSearchLocation(i, l);
		GBGMapActivity a = Robolectric.buildActivity(GBGMapActivity.class, i).setup().get();
		for (LocatableItem m : a.getMarkers())
		{
			PointF p = a.project(m.lat, m.lon, 480, 800);
			System.out.println("MARKER " + m.name + " " + m.lat + "," + m.lon + " -> " + p.x + "," + p.y);
		}
		PointF p = a.project(l.getLatitude(), l.getLongitude(), 480, 800);
		System.out.println("SEARCH -> " + p.x + "," + p.y + " view " + a.getWindow().getDecorView().getWidth());
	}

	@Test
	public void mapTab() throws Exception
	{
		GBGApplication app = (GBGApplication) RuntimeEnvironment.getApplication();
		app.preload(app);
		app.loadPub(60003);
		Intent i = new Intent(app, GBGMapActivity.class);
		Params.setIsOverview(i, false);
		Params.setLocType(i, LocationType.PUB);
		GBGMapActivity a = Robolectric.buildActivity(GBGMapActivity.class, i).setup().pause().resume().get();
		for (LocatableItem m : a.getMarkers())
		{
			PointF p = a.project(m.lat, m.lon, 480, 800);
			System.out.println("TAB MARKER " + m.name + " -> " + p.x + "," + p.y + " search=" + a.getSearchLocation());
		}
	}
}
