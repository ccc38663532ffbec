/*
 * Checks WorkTagDao on an in-memory Room database. Rows are (tag, spec id) pairs, a repeated pair
 * is dropped, and getTags lists the tags of one spec id.
 */
package worktag;

import static org.junit.Assert.*;

import android.database.Cursor;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorkTagDatabaseTest {
    /** Test database; its implementation is the hand-written WorkTagDatabaseTest_Db_Impl. */
    @Database(entities = WorkTag.class, version = 1, exportSchema = false)
    public abstract static class Db extends RoomDatabase {
        /**
         * Room finds the implementation by name, with the class names joined by '_' and ending in
         * "_Impl", so that class must keep its name.
         */
        abstract WorkTagDao workTagDao();
    }

    @Test
    public void insertsIgnoresRepeatsAndReadsDistinctTagsPerSpec() {
        Db db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), Db.class)
                .allowMainThreadQueries().build();
        WorkTagDao dao = db.workTagDao();
        dao.insert(new WorkTag("a", "1"));
        dao.insert(new WorkTag("b", "1"));
        // Repeats ("a", "1"): the call must not throw, and the count of 3 shows it added no row.
        dao.insert(new WorkTag("a", "1"));
        dao.insert(new WorkTag("a", "2"));
        try (Cursor c = db.query("SELECT COUNT(*) FROM WorkTag", null)) {
            c.moveToFirst();
            assertEquals(3, c.getInt(0));
        }
        List<String> tags = dao.getTags("1");
        // The assertion does not rely on the order in which getTags returns the tags.
        tags.sort(null);
        assertEquals(List.of("a", "b"), tags);
        assertEquals(List.of("a"), dao.getTags("2"));
        assertEquals(List.of(), dao.getTags("3"));
        db.close();
    }
}
