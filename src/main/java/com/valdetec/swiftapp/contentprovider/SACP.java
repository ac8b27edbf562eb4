/*
 * Serves the app's SQLite data to content resolvers by mapping each incoming URI, through the
 * shared uriMatcher codes, to one table name and running the requested query, insert, update or
 * delete on a single database handle. onCreate must run first because it stores both the database
 * and the ContentResolver that query, insert, update and delete use; the platform calls it before
 * routing requests to the provider. After each write, a fixed set of URIs chosen per table is
 * passed to notifyChange, and query registers every returned cursor at its request URL, so those
 * calls are what prompt open cursors to re-query. Constraint failures on writes are logged rather
 * than thrown, while a URI with no matching case throws IllegalArgumentException.
 */
package com.valdetec.swiftapp.contentprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.valdetec.lib.util.SwiftProviderContract;
import com.valdetec.swiftapp.handlers.SwiftDbHelper;

// URI match codes end in 1 for query, 2 for insert, 3 for update and 4 for delete.
public class SACP extends ContentProvider {

   /**
    * Static, so every instance shares one value; each constructor call overwrites it with the
    * runtime class's simple name, and it is used only as a prefix in log messages.
    */
   private static String logTag;

   /**
    * Assigned once in onCreate from SwiftDbHelper and shared by all four data methods; before
    * onCreate it is null and any data call would fail.
    */
   private SQLiteDatabase database;
   /**
    * Also assigned in onCreate, and used to call notifyChange after writes and as the resolver
    * that query's cursors watch for change notices.
    */
   private ContentResolver contentResolver;

   /**
    * The provider object is built before onCreate runs, so this constructor touches no context or
    * database and only sets the log tag.
    */
   public SACP() {
      logTag = getClass().getSimpleName();
   }

   /**
    * Each case deletes from one table and then notifies the URIs whose cursors read that table.
    * For example, code 1404 removes matching SvcAssign rows and then notifies three URIs, so
    * cursors on SvcAssign, the service request view and the dashboard counts all re-query. Being
    * synchronized, this method runs one call at a time with insert, query and update on the same
    * provider instance.
    */
   @Override
   public synchronized int delete(Uri url, String where, String[] selectionArgs) {
      // Starts at zero so that a constraint failure caught below, which happens before the
      // assignment, makes the method report zero affected rows.
      int intAffectedRows = 0;
      try {
         // A URI that matches none of the codes below, including codes meant for other operations
         // such as 601, falls to the default case.
         switch (SwiftProviderContract.uriMatcher.match(url)) {

            case 604:
               intAffectedRows = database.delete("UserCred", where, selectionArgs);
               contentResolver.notifyChange(SwiftProviderContract.UserCred2.selUri, null);
               // The dashboard count URI is notified together with the table URI because the
               // dashboard counts change whenever user credentials are removed.
               contentResolver.notifyChange(SwiftProviderContract.DashBoardCountView.uri, null);
               break;
            case 404:
               intAffectedRows = database.delete("UserLoc", where, selectionArgs);
               contentResolver.notifyChange(SwiftProviderContract.UserLocView.uri, null);
               contentResolver.notifyChange(SwiftProviderContract.DashBoardCountView.uri, null);
               break;
            case 1004:
               intAffectedRows = database.delete("SvcReq", where, selectionArgs);
               contentResolver.notifyChange(SwiftProviderContract.SvcReqView.uri, null);
               contentResolver.notifyChange(SwiftProviderContract.DashBoardCountView.uri, null);
               break;
            case 1304:
               intAffectedRows = database.delete("SvcMatchRsExt", where, selectionArgs);
               contentResolver.notifyChange(SwiftProviderContract.SvcMatchRsExt2.selUri, null);
               break;
            case 1804:
               intAffectedRows = database.delete("SvcAccept", where, selectionArgs);
               contentResolver.notifyChange(SwiftProviderContract.ReqSvcView.uri, null);
               contentResolver.notifyChange(SwiftProviderContract.DashBoardCountView.uri, null);
               break;
            case 1404:
               intAffectedRows = database.delete("SvcAssign", where, selectionArgs);
               contentResolver.notifyChange(SwiftProviderContract.SvcAssign2.selUri, null);
               contentResolver.notifyChange(SwiftProviderContract.SvcReqView.uri, null);
               contentResolver.notifyChange(SwiftProviderContract.DashBoardCountView.uri, null);
               break;
            case 2404:
               intAffectedRows = database.delete("SvcPf", where, selectionArgs);
               contentResolver.notifyChange(SwiftProviderContract.SvcPf2.selUri, null);
               break;
            case 1704:
               intAffectedRows = database.delete("ReqNotice", where, selectionArgs);
               contentResolver.notifyChange(SwiftProviderContract.ReqNoticeView.uri, null);
               contentResolver.notifyChange(SwiftProviderContract.DashBoardCountView.uri, null);
               break;
            case 304:
               // Zone, SaStatus and SysStatus deletes pass null in place of the caller's where
               // clause and arguments, so any call on these codes empties the whole table whatever
               // selection is supplied.
               intAffectedRows = database.delete("Zone", null, null);
               break;
            case 104:
               intAffectedRows = database.delete("SaStatus", null, null);
               break;
            case 204:
               intAffectedRows = database.delete("SysStatus", null, null);
               break;
            case 3204:
               intAffectedRows = database.delete("UserAppState", where, selectionArgs);
               contentResolver.notifyChange(SwiftProviderContract.UserAppState2.selUri, null);
               break;
            case 1504:
               intAffectedRows = database.delete("UserPhoto", where, selectionArgs);
               contentResolver.notifyChange(SwiftProviderContract.UserPhoto2.selUri, null);
               break;
            case 3104:
               intAffectedRows = database.delete("NotifUpd", where, selectionArgs);
               contentResolver.notifyChange(SwiftProviderContract.NotifUpd2.selUri, null);
               break;
            case 3404:
               // No URI is notified after SvcFeedback rows are deleted, so cursors reading
               // SvcFeedback are not told about the change.
               intAffectedRows = database.delete("SvcFeedback", where, selectionArgs);
               break;
            case 2604:
               intAffectedRows = database.delete("SvcThumbPhoto", where, selectionArgs);
               contentResolver.notifyChange(SwiftProviderContract.DashBoardCountView.uri, null);
               break;
            case 2704:
               intAffectedRows = database.delete("ReqThumbPhoto", where, selectionArgs);
               contentResolver.notifyChange(SwiftProviderContract.DashBoardCountView.uri, null);
               break;
            case 3004:
               intAffectedRows = database.delete("SvcPhoto", where, selectionArgs);
               contentResolver.notifyChange(SwiftProviderContract.DashBoardCountView.uri, null);
               contentResolver.notifyChange(SwiftProviderContract.SvcPhotoView.uri, null);
               break;
            case 1904:
               intAffectedRows = database.delete("ReqSvcStatus", where, selectionArgs);
               contentResolver.notifyChange(SwiftProviderContract.ReqSvcView.uri, null);
               contentResolver.notifyChange(SwiftProviderContract.DashBoardCountView.uri, null);
               break;
            case 1104:
               intAffectedRows = database.delete("SvcReqStatus", where, selectionArgs);
               contentResolver.notifyChange(SwiftProviderContract.DashBoardCountView.uri, null);
               break;
            case 3504:
               // InstMsg deletes notify four URIs, the table's own select URI and three message
               // URIs, so every message list built on this table re-queries.
               intAffectedRows = database.delete("InstMsg", where, selectionArgs);
               contentResolver.notifyChange(SwiftProviderContract.InstMsgView.uri, null);
               contentResolver.notifyChange(SwiftProviderContract.InstMsg2.selUri, null);
               contentResolver.notifyChange(SwiftProviderContract.InstMsgReqView.uri, null);
               contentResolver.notifyChange(SwiftProviderContract.InstMsgSvcView.uri, null);
               break;

            // This case throws IllegalArgumentException, which the catch below does not handle
            // because it only catches SQLiteConstraintException, so the exception reaches the
            // caller.
            default: {
               Log.i("SwiftApp", logTag + ".delete(...)--->DEFAULT<" + url.getPath() + ">  NEED IMPL!");
               throw new IllegalArgumentException("Unknown delete URI --------------<" + url + ">" + "##########NEED IMPL###########");
            }

         }
      } catch (SQLiteConstraintException e) {
         // A constraint violation aborts the delete before its notifications run; it is only
         // logged, and the method then returns zero.
         Log.i("SwiftApp", logTag + ".insert(...)--->SQLiteConstraintException<" + e.getMessage() + ">");
      }
      // Holds the row count from SQLiteDatabase.delete for the matched table, or zero if the
      // delete failed on a constraint.
      return (intAffectedRows);
   }

   /**
    * Returns the URI's own string form for every URI, without consulting the matcher.
    */
   @Override
   public String getType(Uri uri) {
      return uri.toString();
   }

   /**
    * Each case inserts the values into one table and then notifies the URIs whose cursors depend
    * on it. The row ID from the database is never used: the method always returns the same URI it
    * received, so callers cannot read the new row's ID from the result. Being synchronized, it
    * runs one call at a time with the other data methods.
    */
   @Override
   public synchronized Uri insert(Uri uri, ContentValues initialValues) {
      try {
         // Codes for query, update or delete (for example 601 or 603) do not appear here and so
         // reach the default case.
         switch (SwiftProviderContract.uriMatcher.match(uri)) {
            case 602:
               // SQLiteDatabase.insert logs errors and returns -1 instead of throwing, so a failed
               // insert still sends the notifications that follow and the method still returns the
               // request URI.
               database.insert("UserCred", null, initialValues);
               contentResolver.notifyChange(SwiftProviderContract.UserCred2.selUri, null);
               contentResolver.notifyChange(SwiftProviderContract.DashBoardCountView.uri, null);
               break;
            case 402:
               database.insert("UserLoc", null, initialValues);
               contentResolver.notifyChange(SwiftProviderContract.UserLocView.uri, null);
               contentResolver.notifyChange(SwiftProviderContract.DashBoardCountView.uri, null);
               // A user location insert also notifies the SvcPf select URI, so cursors on that
               // table re-query whenever a location is added.
               contentResolver.notifyChange(SwiftProviderContract.SvcPf2.selUri, null);
               break;
            case 1002:
               database.insert("SvcReq", null, initialValues);
               contentResolver.notifyChange(SwiftProviderContract.SvcReqView.uri, null);
               contentResolver.notifyChange(SwiftProviderContract.DashBoardCountView.uri, null);
               break;
            case 1102:
               database.insert("SvcReqStatus", null, initialValues);
               contentResolver.notifyChange(SwiftProviderContract.SvcReqView.uri, null);
               contentResolver.notifyChange(SwiftProviderContract.DashBoardCountView.uri, null);
               break;
            case 1302:
               database.insert("SvcMatchRsExt", null, initialValues);
               contentResolver.notifyChange(SwiftProviderContract.SvcMatchRsExt2.selUri, null);
               contentResolver.notifyChange(SwiftProviderContract.SvcReqView.uri, null);
               break;
            case 1802:
               database.insert("SvcAccept", null, initialValues);
               contentResolver.notifyChange(SwiftProviderContract.ReqSvcView.uri, null);
               contentResolver.notifyChange(SwiftProviderContract.ReqNoticeView.uri, null);
               contentResolver.notifyChange(SwiftProviderContract.DashBoardCountView.uri, null);
               break;
            case 1402:
               database.insert("SvcAssign", null, initialValues);
               contentResolver.notifyChange(SwiftProviderContract.SvcAssign2.selUri, null);
               contentResolver.notifyChange(SwiftProviderContract.SvcReqView.uri, null);
               contentResolver.notifyChange(SwiftProviderContract.DashBoardCountView.uri, null);
               break;
            case 2402:
               database.insert("SvcPf", null, initialValues);
               contentResolver.notifyChange(SwiftProviderContract.SvcPf2.selUri, null);
               break;
            case 1702:
               database.insert("ReqNotice", null, initialValues);
               contentResolver.notifyChange(SwiftProviderContract.ReqNoticeView.uri, null);
               contentResolver.notifyChange(SwiftProviderContract.DashBoardCountView.uri, null);
               break;
            // Zone, SaStatus, SysStatus, UserSecKey and BtPmtTrans inserts notify no URI, so
            // cursors on those tables do not refresh on their own.
            case 302:
               database.insert("Zone", null, initialValues);
               break;
            case 102:
               database.insert("SaStatus", null, initialValues);
               break;
            case 202:
               database.insert("SysStatus", null, initialValues);
               break;
            case 3202:
               database.insert("UserAppState", null, initialValues);
               contentResolver.notifyChange(SwiftProviderContract.UserAppState2.selUri, null);
               break;
            case 1502:
               database.insert("UserPhoto", null, initialValues);
               contentResolver.notifyChange(SwiftProviderContract.UserPhoto2.selUri, null);
               break;
            case 3102:
               // insertOrThrow is caught right here so that a duplicate NotifUpd row is logged and
               // the NotifUpd notification below still fires; without this inner catch, the outer
               // catch would skip that notification.
               try {
                  database.insertOrThrow("NotifUpd", null, initialValues);
               } catch (SQLiteConstraintException e) {
                  Log.i("SwiftApp", logTag + ".insert(...)->NOTIF_UPD<SCX>!");
               }
               contentResolver.notifyChange(SwiftProviderContract.NotifUpd2.selUri, null);
               break;
            case 3402:
               database.insert("SvcFeedback", null, initialValues);
               contentResolver.notifyChange(SwiftProviderContract.DashBoardCountView.uri, null);
               contentResolver.notifyChange(SwiftProviderContract.ReqSvcView.uri, null);
               break;
            case 2602:
               database.insert("SvcThumbPhoto", null, initialValues);
               contentResolver.notifyChange(SwiftProviderContract.DashBoardCountView.uri, null);
               // Adding a service thumbnail notifies the SvcMatchRsExtView URI in addition to the
               // dashboard, because cursors on that view also need to re-query when a thumbnail is
               // added.
               contentResolver.notifyChange(SwiftProviderContract.SvcMatchRsExtView.uri, null);
               break;
            case 2702:
               database.insert("ReqThumbPhoto", null, initialValues);
               contentResolver.notifyChange(SwiftProviderContract.DashBoardCountView.uri, null);
               break;
            case 3002:
               // Adding a service photo notifies four URIs, so the request/service list, the
               // dashboard counts, the match view and the photo view all re-query.
               database.insert("SvcPhoto", null, initialValues);
               contentResolver.notifyChange(SwiftProviderContract.ReqSvcView.uri, null);
               contentResolver.notifyChange(SwiftProviderContract.DashBoardCountView.uri, null);
               contentResolver.notifyChange(SwiftProviderContract.SvcMatchRsExtView.uri, null);
               contentResolver.notifyChange(SwiftProviderContract.SvcPhotoView.uri, null);
               break;
            case 1902:
               database.insert("ReqSvcStatus", null, initialValues);
               contentResolver.notifyChange(SwiftProviderContract.ReqSvcView.uri, null);
               contentResolver.notifyChange(SwiftProviderContract.DashBoardCountView.uri, null);
               contentResolver.notifyChange(SwiftProviderContract.InstMsgSvcView.uri, null);
               break;
            case 3702:
               // New User and UserInfo rows notify only their own select URIs.
               database.insert("User", null, initialValues);
               contentResolver.notifyChange(SwiftProviderContract.User2.selUri, null);
               break;
            case 3902:
               database.insert("UserInfo", null, initialValues);
               contentResolver.notifyChange(SwiftProviderContract.UserInfo2.selUri, null);
               break;
            case 4102:
               database.insert("UserSecKey", null, initialValues);
               break;
            case 4202:
               database.insert("UserSetting", null, initialValues);
               contentResolver.notifyChange(SwiftProviderContract.UserSetting2.selUri, null);
               break;
            case 4502:
               database.insert("BtPmtTrans", null, initialValues);
               break;
            case 3502:
               // Like the NotifUpd case: if an InstMsg insert breaks a constraint, the error is
               // logged, and the three message URIs below are still notified.
               try {
                  database.insertOrThrow("InstMsg", null, initialValues);
               } catch (SQLiteConstraintException e) {
                  Log.i("SwiftApp", logTag + ".insert(...)->INST_MSG<SCX>!");
               }
               contentResolver.notifyChange(SwiftProviderContract.InstMsg2.selUri, null);
               contentResolver.notifyChange(SwiftProviderContract.InstMsgReqView.uri, null);
               contentResolver.notifyChange(SwiftProviderContract.InstMsgSvcView.uri, null);
               break;
            // Throws for any unmatched code; this is not caught, because the outer handler covers
            // only constraint failures.
            default: {
               Log.i("SwiftApp", logTag + ".insert(...)--->DEFAULT<" + uri.getPath() + ">  NEED IMPL!");
               throw new IllegalArgumentException("Unknown insert URI --------------<" + uri + ">" + "##########NEED IMPL###########");
            }
         }
      } catch (SQLiteConstraintException e) {
         // Only reached by constraint failures that escape the inner catches. In practice those
         // come from insertOrThrow, since plain insert reports errors through its return value.
         Log.i("SwiftApp", logTag + ".insert(...)--->SQLiteConstraintException<" + e.getMessage() + ">");
      }
      // The input URI is passed back unchanged whether the row was stored, rejected or failed with
      // -1.
      return uri;
   }

   /**
    * Sets up the shared resolver and database fields before any data method uses them. The
    * database is read from the helper only after initializeDb2 has been called on it.
    */
   @Override
   public boolean onCreate() {
      // getContext is available here because the platform attaches the context before calling
      // onCreate, which is not true in the constructor.
      contentResolver = getContext().getContentResolver();
      SwiftDbHelper dbHelper = new SwiftDbHelper(getContext());
      dbHelper.initializeDb2();
      database = dbHelper.getDatabase();
      return false;
   }

   /**
    * Resolves the URI code to a single table name and lets SQLiteQueryBuilder build a SELECT with
    * the caller's projection, selection, arguments and sort order, and no GROUP BY or HAVING.
    * Unlike the write methods, it has no try block, so database errors reach the caller.
    */
   @Override
   public synchronized Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      // A new builder is made for every call, so the table set on it never carries over from one
      // query to the next.
      SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
      // Several codes here, such as 1201, 2001, 3301 and 5101, have no insert, update or delete
      // case, so those names can only be read through this provider.
      switch (SwiftProviderContract.uriMatcher.match(url)) {
         case 601:
            qb.setTables("UserCred");
            break;
         case 401:
            qb.setTables("UserLoc");
            break;
         case 1001:
            qb.setTables("SvcReq");
            break;
         case 1301:
            qb.setTables("SvcMatchRsExt");
            break;
         case 1401:
            qb.setTables("SvcAssign");
            break;
         case 2401:
            qb.setTables("SvcPf");
            break;
         case 1701:
            qb.setTables("ReqNotice");
            break;
         case 1801:
            qb.setTables("SvcAccept");
            break;
         case 1901:
            qb.setTables("ReqSvcStatus");
            break;
         case 4401:
            qb.setTables("ZipCode");
            break;
         case 301:
            qb.setTables("Zone");
            break;
         case 101:
            qb.setTables("SaStatus");
            break;
         case 201:
            qb.setTables("SysStatus");
            break;
         case 1201:
            qb.setTables("SvcReqVw");
            break;
         case 1101:
            qb.setTables("SvcReqStatus");
            break;
         case 2001:
            qb.setTables("ReqSvcVw");
            break;
         case 701:
            qb.setTables("UserLocVw");
            break;
         case 3401:
            qb.setTables("SvcFeedback");
            break;
         case 3301:
            qb.setTables("DashBoardCntVw");
            break;
         case 2801:
            qb.setTables("SvcMatchRsExtVw");
            break;
         case 2901:
            qb.setTables("ReqNoticeVw");
            break;
         case 1501:
            qb.setTables("UserPhoto");
            break;
         case 3001:
            qb.setTables("SvcPhoto");
            break;
         case 4301:
            qb.setTables("SvcPhotoVw");
            break;
         case 2601:
            qb.setTables("SvcThumbPhoto");
            break;
         case 4101:
            qb.setTables("UserSecKey");
            break;
         case 3101:
            qb.setTables("NotifUpd");
            break;
         case 3201:
            qb.setTables("UserAppState");
            break;
         case 3501:
            qb.setTables("InstMsg");
            break;
         case 3601:
            qb.setTables("InstMsgVw");
            break;
         case 5001:
            qb.setTables("InstMsgReqVw");
            break;
         case 5101:
            qb.setTables("InstMsgSvcVw");
            break;
         case 3701:
            qb.setTables("User");
            break;
         case 3901:
            qb.setTables("UserInfo");
            break;
         case 4201:
            qb.setTables("UserSetting");
            break;
         // Any code not listed, including write codes such as 602, throws here before any database
         // access.
         default: {
            Log.i("SwiftApp", logTag + ".query(...)--->DEFAULT<" + url.getPath() + ">  NEED IMPL!");
            throw new IllegalArgumentException("Unknown query URI --------------<" + url + ">" + "##########NEED IMPL###########");
         }
      }

      // A null projection returns all columns and a null sortOrder leaves row order to SQLite; the
      // two null arguments are groupBy and having.
      Cursor c = qb.query(database, projection, selection, selectionArgs, null, null, sortOrder);
      // The cursor watches the exact URL it was queried with, so it refreshes only when a
      // notifyChange call elsewhere in this provider targets that URL or a URI the resolver
      // relates to it.
      c.setNotificationUri(contentResolver, url);
      return c;
   }

   /**
    * Applies the values to the rows of one table that match the where clause, then notifies the
    * dependent URIs and returns the row count. Codes not listed here, such as the one for Zone,
    * throw. Being synchronized, it never overlaps another data call on the same instance.
    */
   @Override
   public synchronized int update(Uri url, ContentValues values, String where, String[] selectionArgs) {
      // Stays zero if a constraint violation stops the update, which the catch below turns into a
      // zero result.
      int intAffectedRows = 0;
      try {
         switch (SwiftProviderContract.uriMatcher.match(url)) {
            case 603:
               intAffectedRows = database.update("UserCred", values, where, selectionArgs);
               contentResolver.notifyChange(SwiftProviderContract.UserCred2.selUri, null);
               break;
            case 403:
               intAffectedRows = database.update("UserLoc", values, where, selectionArgs);
               contentResolver.notifyChange(SwiftProviderContract.UserLocView.uri, null);
               break;
            // SvcReq, SvcAssign and SvcAccept updates notify the URIs of cursors on them and on
            // views built from them.
            case 1003:
               intAffectedRows = database.update("SvcReq", values, where, selectionArgs);
               contentResolver.notifyChange(SwiftProviderContract.SvcReqView.uri, null);
               contentResolver.notifyChange(SwiftProviderContract.DashBoardCountView.uri, null);
               break;
            case 1103:
               // Updates to request statuses also notify the InstMsgReqView URI, so message lists
               // that show request status re-query.
               intAffectedRows = database.update("SvcReqStatus", values, where, selectionArgs);
               contentResolver.notifyChange(SwiftProviderContract.SvcReqView.uri, null);
               contentResolver.notifyChange(SwiftProviderContract.DashBoardCountView.uri, null);
               contentResolver.notifyChange(SwiftProviderContract.InstMsgReqView.uri, null);
               break;
            case 1303:
               // Changes to SvcMatchRsExt notify both its select URI and its view URI, together
               // with the service request view.
               intAffectedRows = database.update("SvcMatchRsExt", values, where, selectionArgs);
               contentResolver.notifyChange(SwiftProviderContract.SvcMatchRsExt2.selUri, null);
               contentResolver.notifyChange(SwiftProviderContract.SvcMatchRsExtView.uri, null);
               contentResolver.notifyChange(SwiftProviderContract.SvcReqView.uri, null);
               break;
            case 1403:
               intAffectedRows = database.update("SvcAssign", values, where, selectionArgs);
               contentResolver.notifyChange(SwiftProviderContract.SvcAssign2.selUri, null);
               contentResolver.notifyChange(SwiftProviderContract.SvcReqView.uri, null);
               contentResolver.notifyChange(SwiftProviderContract.DashBoardCountView.uri, null);
               break;
            case 2403:
               intAffectedRows = database.update("SvcPf", values, where, selectionArgs);
               contentResolver.notifyChange(SwiftProviderContract.SvcPf2.selUri, null);
               break;
            case 1703:
               intAffectedRows = database.update("ReqNotice", values, where, selectionArgs);
               contentResolver.notifyChange(SwiftProviderContract.ReqNoticeView.uri, null);
               contentResolver.notifyChange(SwiftProviderContract.DashBoardCountView.uri, null);
               break;
            case 1803:
               intAffectedRows = database.update("SvcAccept", values, where, selectionArgs);
               contentResolver.notifyChange(SwiftProviderContract.ReqSvcView.uri, null);
               contentResolver.notifyChange(SwiftProviderContract.DashBoardCountView.uri, null);
               break;
            case 1903:
               intAffectedRows = database.update("ReqSvcStatus", values, where, selectionArgs);
               contentResolver.notifyChange(SwiftProviderContract.ReqSvcView.uri, null);
               contentResolver.notifyChange(SwiftProviderContract.DashBoardCountView.uri, null);
               contentResolver.notifyChange(SwiftProviderContract.InstMsgSvcView.uri, null);
               break;
            case 103:
               // SaStatus and SysStatus updates ignore the caller's where and arguments, so the
               // values are written to every row of the table; with one row this acts as a
               // single-record update.
               intAffectedRows = database.update("SaStatus", values, null, null);
               break;
            case 203:
               intAffectedRows = database.update("SysStatus", values, null, null);
               break;
            case 3203:
               intAffectedRows = database.update("UserAppState", values, where, selectionArgs);
               contentResolver.notifyChange(SwiftProviderContract.UserAppState2.selUri, null);
               break;
            case 3503:
               intAffectedRows = database.update("InstMsg", values, where, selectionArgs);
               contentResolver.notifyChange(SwiftProviderContract.InstMsg2.selUri, null);
               contentResolver.notifyChange(SwiftProviderContract.InstMsgReqView.uri, null);
               contentResolver.notifyChange(SwiftProviderContract.InstMsgSvcView.uri, null);
               break;
            case 3703:
               intAffectedRows = database.update("User", values, where, selectionArgs);
               contentResolver.notifyChange(SwiftProviderContract.User2.selUri, null);
               break;
            case 3903:
               intAffectedRows = database.update("UserInfo", values, where, selectionArgs);
               contentResolver.notifyChange(SwiftProviderContract.UserInfo2.selUri, null);
               contentResolver.notifyChange(SwiftProviderContract.DashBoardCountView.uri, null);
               break;
            case 4203:
               // UserSetting updates notify only the table's own select URI, the same one its
               // insert case notifies.
               intAffectedRows = database.update("UserSetting", values, where, selectionArgs);
               contentResolver.notifyChange(SwiftProviderContract.UserSetting2.selUri, null);
               break;

            // Unknown update codes throw IllegalArgumentException after logging the URI path, and
            // the exception propagates because only constraint exceptions are caught.
            default: {
               Log.i("SwiftApp", logTag + ".update(...)--->DEFAULT<" + url.getPath() + ">  NEED IMPL!");
               throw new IllegalArgumentException("Unknown update URI --------------<" + url + ">" + "##########NEED FIXING###########");
            }
         }
      } catch (SQLiteConstraintException e) {
         // The update is abandoned without notifying any URI; the exception message is logged and
         // zero is returned.
         Log.i("SwiftApp", logTag + ".insert(...)--->SQLiteConstraintException<" + e.getMessage() + ">");
      }
      // Holds the number of rows SQLiteDatabase.update changed, which can be zero when the where
      // clause matches nothing.
      return (intAffectedRows);
   }

}
