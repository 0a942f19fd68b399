/*
 * Maps one row of table xsd_message and tracks whether it was read. is_read registers a message
 * the first time it is checked, and setRead later flips its flag; both go through
 * DbProvider.getDb.
 */
package cn.telvotro.android.loan.db;

import java.io.Serializable;

import org.xutils.common.util.KeyValue;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

@Table(name = "xsd_message")
public class MsgEntity implements Serializable {
  @Column(name = "id", isId = true)
  private String _id;
  @Column(name = "content")
  private String content;
  @Column(name = "created_at")
  private String created_at;
  @Column(name = "jump")
  private String jump;
  @Column(name = "title")
  private String title;
  @Column(name = "is_read")
  private boolean is_read;

  /**
   * Looks the message up by id. If no row exists, it saves the passed entity and reports unread,
   * so the first check stores the message. Any database error also reads as unread.
   */
  public static boolean is_read(MsgEntity msgEntity) {

    try {
      MsgEntity tmp = DbProvider.getDb().findById(MsgEntity.class, msgEntity.get_id());
      if (tmp != null) {
        return tmp.is_read;
      } else {
        DbProvider.getDb().save(msgEntity);
        return false;
      }
    } catch (DbException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Sets is_read to true on the row with this id; an id with no row changes nothing, and errors
   * are only printed.
   */
  public static void setRead(String id) {
    try {
      DbProvider.getDb().update(MsgEntity.class, WhereBuilder.b("id", "=", id),
              new KeyValue("is_read", Boolean.TRUE));
    } catch (DbException e) {
      e.printStackTrace();
    }
  }

  public String getContent() {
    return content;
  }

  public String getCreated_at() {
    return created_at;
  }

  public String getJump() {
    return jump;
  }

  public String getTitle() {
    return title;
  }

  public String get_id() {
    return _id;
  }
}
