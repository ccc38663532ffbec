/*
 * Room entity linking tags to work spec ids; the composite key lets one spec carry many tags but
 * each pair only once.
 */
package worktag;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;

/** A tag attached to a work spec; one row per (tag, work spec). */
@Entity(primaryKeys = {"tag", "work_spec_id"})
public class WorkTag {
    @NonNull
    @ColumnInfo(name = "tag")
    public String tag;

    @NonNull
    @ColumnInfo(name = "work_spec_id")
    public String workSpecId;

    public WorkTag(@NonNull String tag, @NonNull String workSpecId) {
        this.tag = tag;
        this.workSpecId = workSpecId;
    }
}
