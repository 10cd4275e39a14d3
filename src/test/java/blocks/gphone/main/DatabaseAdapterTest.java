package blocks.gphone.main;

import static org.junit.Assert.*;

import android.database.Cursor;

import blocks.gphone.manager.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseAdapterTest {

	@Test
	public void savedLoginRoundTripWithUpdateAndDelete() {
		DatabaseAdapter db = new DatabaseAdapter(RuntimeEnvironment.getApplication());
		db.open();
		db.insert("4444", "it's", "7", "Cy");
		UserInfo me = new UserInfo();
		me.SetAvatar("1001");
		me.SetDisplayName("Cyd");
		db.update(me);
		db.close();

		db.open();
		Cursor c = db.getAll();
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("4444", c.getString(1));
		assertEquals("it's", c.getString(2));
		assertEquals("1001", c.getString(3));
		assertEquals("Cyd", c.getString(4));
		c.close();
		db.deleteAll();
		assertEquals(0, db.getAll().getCount());
		db.close();
	}
}
