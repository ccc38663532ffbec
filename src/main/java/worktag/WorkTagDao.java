/*
 * Room DAO that stores and reads WorkTag rows.
 */
package worktag;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

/** Reads and writes WorkTag rows. */
@Dao
public interface WorkTagDao {
    /**
     * IGNORE skips a pair already stored instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insert(WorkTag workTag);

    /**
     * Returns an empty list when the id has no tags.
     */
    @Query("SELECT DISTINCT tag FROM worktag WHERE work_spec_id=?")
    List<String> getTags(String workSpecId);
}
