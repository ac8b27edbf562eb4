/*
 * Builds the app's local SQLite database at a fixed path in the app data directory and hands out a
 * handle to it. When no file is at that path, initializeDb2 copies a prepopulated asset there,
 * opens the copy by path, drops and recreates a fixed list of tables and views in it, inserts an
 * install-status row and stamps the version. When the file already exists, it only opens it. The
 * handle kept in the database field is opened directly with SQLiteDatabase.openDatabase, apart
 * from the one SQLiteOpenHelper manages itself, so initializeDb2 must run before getDatabase. A
 * failure during the copy or the schema step removes the file and its journal, so the next call
 * starts over, and close shuts both handles.
 */
package com.valdetec.swiftapp.handlers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.valdetec.lib.util.SwiftProviderContract.BtPmtTrans2;
import com.valdetec.lib.util.SwiftProviderContract.DashBoardCountView;
import com.valdetec.lib.util.SwiftProviderContract.InstMsg2;
import com.valdetec.lib.util.SwiftProviderContract.InstMsgReqView;
import com.valdetec.lib.util.SwiftProviderContract.InstMsgSvcView;
import com.valdetec.lib.util.SwiftProviderContract.InstMsgView;
import com.valdetec.lib.util.SwiftProviderContract.SvcFeedback2;
import com.valdetec.lib.util.SwiftProviderContract.User2;
import com.valdetec.lib.util.SwiftProviderContract.UserAppState2;
import com.valdetec.lib.util.SwiftProviderContract.UserInfo2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets up the local database by copying the prepopulated asset database
 * and (re)creating its tables and views.
 */
public class SwiftDbHelper extends SQLiteOpenHelper 
{
	/**
	 * Passed to the SQLiteOpenHelper constructor and written into the copied file by setVersion.
	 * Because it is static, one value is shared by every instance. onUpgrade is the only code here
	 * that changes it, and it only ever raises it.
	 */
	private static int dbVersion = 1;
	/**
	 * Simple class name used as a prefix in log lines. It is static and reassigned by every
	 * constructor call, so it always holds the name from the most recent construction.
	 */
	private static String className;
    /**
     * Handle opened straight from the file path by initializeDb2, separate from any handle
     * SQLiteOpenHelper opens for itself. It is null before initializeDb2 runs, after deleteDbFile,
     * and after a first-run copy that failed with an IOException.
     */
    private SQLiteDatabase database;
	/**
	 * Supplies the app data directory used to build every file path here, and the asset manager
	 * that reads the prepopulated copy.
	 */
	private Context context;

    public SwiftDbHelper(Context context) 
    {
        // The SQLiteOpenHelper constructor only records the name, a null factory (meaning the
        // default cursor factory) and the version. No file is opened until getWritableDatabase or
        // getReadableDatabase is called, and copyDbFromAssets is the place that does this.
        super(context, "swiftDb.db", null/*factory*/, dbVersion);
		className = this.getClass().getSimpleName();
		this.context=context;
    }

	/**
	 * Checks whether the database file already exists in the app data directory
	 */
    private boolean checkDb2() 
    {
    	// Stays false when the try block throws, so a failed check counts as a missing file and
    	// sends initializeDb2 into its first-run branch.
    	boolean checkDb= false;
    	File f;
        try 
        {
        	// Any file at this path counts, whatever its contents. initializeDb2 removes the file
        	// when the copy or the schema setup fails, so only a finished setup leaves one.
        	String fileName = this.context.getApplicationInfo().dataDir+"/"+"swiftDb.db";
        	// Built exactly as the copy target and both openDatabase paths are built, so an entry
        	// found here is the file those steps produced.
        	f = new File(fileName);
            // exists() never opens the file. It also returns true for a directory at that path.
            checkDb = f.exists();
    	} 
        catch(SQLiteException e) 
        {
    		Log.i( "SwiftApp", className+".checkDb()------------------->SQLiteException<"+e.getMessage()+">");
    	}
        // True only when some file system entry was found at the path.
        return checkDb;
    }

	/**
     * Copies database into app directory
     * @throws IOException
     */
    private void copyDbFromAssets() throws IOException
    {        
        // Opens the database SQLiteOpenHelper manages under this name, creating it if absent. On
        // creation the helper calls the empty onCreate and stores its version. This handle plays
        // no part in the byte copy below; the second getWritableDatabase call at the end returns
        // this same cached handle and closes it.
        this.getWritableDatabase();

        // Opening the bundled asset can throw an IOException before any output file exists. In
        // that case the caller's cleanup has nothing to delete at the target path.
        InputStream myInput = this.context.getAssets().open("swiftapp.db");
        // Declared outside the try so the finally block can reach it. It stays null when the
        // FileOutputStream constructor throws, which is why the close below is guarded.
        OutputStream myOutput = null;
        try
        {
        // Creates the target file, or truncates one that is already there, so leftover bytes from
        // an earlier partial attempt are overwritten rather than appended to.
        myOutput = new FileOutputStream(this.context.getApplicationInfo().dataDir+"/"+"swiftDb.db");

        //transfer bytes from input file to output file
        byte[] buffer = new byte[1024];
        int length;
        // read returns how many bytes it placed in the buffer, at most 1024, or -1 at end of
        // stream, and the loop stops on -1. A 2500-byte asset might be copied as reads of 1024,
        // 1024 and 452, with the fourth read returning -1.
        while ( (length = myInput.read(buffer) ) > 0)
        {
            // Only the first length bytes are written. With the 452-byte tail above, the other 572
            // bytes in the buffer still hold the previous chunk and must not reach the file.
            myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myOutput.flush();
        }
        finally
        {
            // The nested finally blocks close the output first and then the input, and the input
            // is closed even if closing the output throws. An exception thrown from a close
            // replaces any exception already propagating.
            try
            {
                if( null != myOutput )
                {
                    myOutput.close();
                }
            }
            finally
            {
                myInput.close();
            }
        }
        // Reached only after a complete copy. It returns the helper handle opened at the top and
        // closes it, so no helper handle stays open when initializeDb2 opens the copied file by
        // path.
        this.getWritableDatabase().close();
    }
    
    /**
     * Drops and recreates all tables and views, then records the install status
     */
    private void createTables()
    {
		// The statements run in array order. Each table listed is first dropped if present and
		// then created empty, after that views are dropped and created, and last a status row is
		// inserted. Dropping first discards any rows the asset held in these tables. Tables not
		// named here are left exactly as the asset has them. Reordering matters: a view created
		// before its tables, or the insert moved ahead of the SaStatus drop and create, would fail
		// or lose its row.
		String[] createTableSql = { 
				/** 
				 *  Drop tables
				 */
				"drop table if exists " + "SaStatus" + ";",
				"drop table if exists " + "SysStatus" + ";",
				"drop table if exists " + "Zone" + ";",
				"drop table if exists " + "UserInfo" + ";",
				"drop table if exists " + "UserLoc" + ";",
				"drop table if exists " + "UserCred" + ";",
				"drop table if exists " + "SvcReq" + ";",
				"drop table if exists " + "SvcMatchRsExt" + ";",
				"drop table if exists " + "SvcReqStatus" + ";",
				"drop table if exists " + "SvcAssign" + ";",
				"drop table if exists " + "UserPhoto" + ";",
				"drop table if exists " + "ReqNotice" + ";",
				"drop table if exists " + "SvcAccept" + ";",
				"drop table if exists " + "ReqSvcStatus" + ";",
				"drop table if exists " + "SvcPf" + ";",
				"drop table if exists " + "SvcThumbPhoto" + ";",
				"drop table if exists " + "ReqThumbPhoto" + ";",
				"drop table if exists " + "SvcPhoto" + ";",
				"drop table if exists " + "NotifUpd" + ";",
				"drop table if exists " + "UserAppState" + ";",
				"drop table if exists " + "SvcFeedback" + ";",
				"drop table if exists " + "InstMsg" + ";",
				"drop table if exists " + "BtPmtTrans" + ";",
				/** 
				 *  Create tables
				 */
				"create table " + "SaStatus" + "(" 
						+ "Status" + " integer" + " not" + " null" + "," 
						+ "StatusCode" + " text" + " not null" + "," 
						+ "ModDt" + " text" + " not null" 
						+ ");",
				"create table " + "SysStatus" + "(" 
						+ "SysStatusId" + " integer" + " not" + " null" + "," 
						+ "StatusCode" + " text" + " not null" + "," 
						+ "StatusValue" + " text" + " not null" 
						+ ");",
				"create table " + "Zone" + "(" 
						+ "ZoneId" + " integer" + " not" + " null" + "," 
						+ "Description" + " text" + " not null" + "," 
						+ "Status" + " integer" + " not null" + ","
						+ "AvailRsrc" + " text" + " not null"
						+ ");",
				"create table " + "UserInfo" + "(" 
						+ UserInfo2.USER_ID + " bigint" + " not null" + " primary key"			// 0
						+ "," 
						+ UserInfo2.DOB + " text" + " not null"									// 1
						+ "," 
						+ UserInfo2.SEX + " integer" + " not null"								// 2
						+ "," 
						+ UserInfo2.ADDR1 + " text" + " not null"								// 3
						+ "," 
						+ UserInfo2.ADDR2 + " text" + " null"									// 4
						+ "," 
						+ UserInfo2.CITY + " text" + " not null"								// 5
						+ ","
						+ UserInfo2.STATE + " text" + " not null"								// 6
						+ "," 
						+ UserInfo2.ZIP + " text" + " not null"									// 7
						+ "," 
						+ UserInfo2.BT_NONCE + " text" + " not null" 							// 8
						+ "," 
						+ UserInfo2.CUST_ID + " text" + " not null" 								// 9
						+ "," 
						+ UserInfo2.PMT_LABEL + " text" + " not null" 								// 10
						+ "," 
						+ UserInfo2.PMT_DESC + " text" + " null" 								// 11
						+ "," 
						+ UserInfo2.PMT_STATUS + " integer" + " not null" 						// 12
						+ "," 
						+ UserInfo2.PMT_MSG + " text" + " null" 									// 13
						+ "," 
						+ UserInfo2.RCV_E_ADDR + " text" + " not null" 							// 14
						+ "," 
						+ UserInfo2.MERCH_ID + " text" + " not null" 							// 15
						+ "," 
						+ UserInfo2.ACCEPT_TERMS + " integer" + " not null" 						// 16
						+ "," 
						+ UserInfo2.STATUS + " integer" + " not null" 							// 17
						+ "," 
						+ UserInfo2.STATUS_MSG + " text" + " null" 								// 18
						+ "," 
						+ UserInfo2.CRT_DT + " text" + " not null" 								// 19
						+ "," 
						+ UserInfo2.MOD_DT + " text" + " not null" 								// 20
						+ "," 
						+ UserInfo2.DFLT_LOC_ID + " bigint" + " not null" 						// 21
						+ ");",
				"create table " + "UserLoc" + "(" 
						+ "UserLocId" + " bigint" + " not null" + " primary key" 
						+ "," 
						+ "LocName" + " text" + " not null" 
									+ "," 
						+ "Addr1" + " text" + " not null" 
									+ "," 
						+ "Addr2" + " text" + " null" 
									+ "," 
						+ "City" + " text" + " not null" 
									+ "," 
						+ "State" + " text" + " not null" 
									+ "," 
						+ "Zip" + " text" + " not null" 
									+ "," 
						+ "Status" + " integer" + " not null" 
									+ "," 
						+ "ModDt" + " text" + " not null" 
						+ ");",
				"create table " + "UserCred" + "(" 
						+ "UserCredId" + " bigint" + " not null" + " primary key" 
									+ "," 
						+ "CredType" + " integer" + " not null" 
									+ "," 
						+ "CredLvl" + " integer" + " not null" 
									+ "," 
						+ "Cert" + " text" + " null" 
									+ "," 
						+ "Description" + " text" + " null" 
									+ "," 
						+ "Status" + " integer" + " not null" 
									+ "," 
						+ "ModDt" + " text" + " not null" 
						+ ");",
				"create table " + "SvcReq" + "(" 
						+ "SvcReqId" + " bigint" + " not null" + " primary key" 
						+ "," 
						+ "RefId" + " text" + " not null" 
									+ "," 
						+ "Description" + " text" + " not null" 
									+ "," 
						+ "RsrcType" + " integer" + " not null" 
									+ "," 
						+ "Cat1" + " integer" + " not null" 
									+ "," 
						+ "Cat2" + " integer" + " not null" 
									+ "," 
						+ "ReqDt" + " text" + " not null" 
									+ "," 
						+ "Dur" + " real" + " not null" 
									+ "," 
						+ "DurType" + " integer" + " not null" 
									+ "," 
						+ "LocId" + " bigint" + " not null" 
									+ "," 
						+ "Addr1" + " text" + " not null" 
									+ "," 
						+ "Addr2" + " text" + " null" 
									+ "," 
						+ "City" + " text" + " not null" 
									+ "," 
						+ "State" + " text" + " not null" 
									+ "," 
						+ "Zip" + " text" + " not null" 
									+ "," 
						+ "MinAge" + " integer" + " not null" 
									+ "," 
						+ "MaxAge" + " integer" + " not null" 
									+ "," 
						+ "Sex" + " integer" + " not null" 
									+ "," 
						+ "EdLvl" + " integer" + " not null" 
									+ "," 
						+ "Cert" + " integer" + " not null" 
									+ "," 
						+ "KidsOk" + " integer" + " not null" 
									+ "," 
						+ "PetsOk" + " integer" + " not null" 
									+ "," 
						+ "Status" + " integer" + " not null" 
									+ "," 
						+ "CrtDt" + " text" + " not null" 
									+ "," 
						+ "RptType" + " integer" + " not null" 
									+ "," 
						+ "RptDow" + " text" + " null" 
									+ "," 
						+ "PSvcReqId" + " bigint" + " not null" 
						+ ");",
				"create table " + "SvcMatchRsExt" + "(" 
						+ "SvcMatchRsId" + " bigint" + " not null" + " primary key"  
									+ "," 
						+ "SvcReqId" + " bigint" + " not null" 
									+ "," 
						+ "SvcUserid" + " bigint" + " not null"
								 	+ "," 
						+ "SvcName" + " text" + " not null" 
									+ "," 
						+ "RsrcType" + " integer" + " not null" 
									+ "," 
						+ "Rate" + " real" + " not null" 
									+ "," 
						+ "Rating" + " real" + " not null" 
									+ "," 
						+ "RatingCnt" + " integer" + " not null" 
									+ "," 
						+ "Sex" + " integer" + " not null" 
									+ "," 
						+ "Age" + " integer" + " not null" 
									+ "," 
						+ "Loc" + " text" + " not null" 
									+ "," 
						+ "RsRank" + " integer" + " not null" 
									+ "," 
						+ "Status" + " integer" + " not null" 
									+ "," 
						+ "CrtDt" + " text" + " not null" 
									+ "," 
						+ "SvcCred" + " text" + " null" 
						+ ");",
				"create table " + "SvcReqStatus" + "(" 
						+ "SvcReqId" + " bigint" + " not null" + " primary key"  
									+ "," 
						+ "RsrcType" + " integer" + " not null" 
									+ "," 
						+ "ReqDt" + " text" + " not null" 
									+ "," 
						+ "Cancelable" + " integer" + " not null" 
									+ "," 
						+ "Status" + " integer" + " not null" 
									+ "," 
						+ "PmtStatus" + " integer" + " not null" 
									+ "," 
						+ "PmtRef" + " text" + " null" 
									+ "," 
						+ "ModDt" + " text" + " not null"
									+ "," 
						+ "SvcDur" + " real" + " not null"
									+ "," 
						+ "SvcLatitude" + " real" + " not null"
									+ "," 
						+ "SvcLongitude" + " real" + " not null" 
						+ ");",
				"create table " + "SvcAssign" + "(" 
						+ "SvcAssignId" + " bigint" + " not null" + " primary key"  
									+ "," 
						+ "SvcReqId" + " bigint" + " not null" 
									+ "," 
						+ "SvcMatchRsId" + " bigint" + " not null" 
									+ "," 
						+ "SvcUserId" + " bigint" + " not null" 
									+ "," 
						+ "SvcName" + " text" + " not null" 
									+ "," 
						+ "Rate" + " real" + " not null" 
									+ "," 
						+ "Status" + " integer" + " not null" 
									+ "," 
						+ "Rating" + " real" + " not null" 
									+ "," 
						+ "SvcAge" + " integer" + " not null" 
									+ "," 
						+ "SvcSex" + " integer" + " not null" 
									+ "," 
						+ "SvcLoc" + " text" + " not null" 
									+ "," 
						+ "Distance" + " real" + " not null" 
									+ "," 
						+ "SvcDesc" + " text" + " null" 
						+ ");",
				"create table " + "UserPhoto" + "(" 
						+ "UserPhotoId" + " bigint" + " not null" + " primary key"  
									+ "," 
						+ "FileName" + " text" + " not null" 
									+ "," 
						+ "ThumbPhoto" + " blob" + " not null" 
									+ "," 
						+ "Photo" + " blob" + " not null" 
						+ ");",
				"create table " + "ReqNotice" + "(" 
						+ "ReqNoticeId" + " bigint" + " not null" + " primary key"  
									+ "," 
						+ "SvcReqId" + " bigint" + " not null" 
									+ "," 
						+ "ReqUserId" + " bigint" + " not null" 
							 		+ "," 
						+ "SvcAssignId" + " bigint" + " not null" 
							 		+ "," 
						+ "RsrcType" + " integer" + " not null" 
									+ "," 
						+ "Cat1" + " integer" + " not null" 
									+ "," 
						+ "Cat2" + " integer" + " not null" 
									+ "," 
						+ "ReqName" + " text" + " not null" 
									+ "," 
						+ "RefId" + " text" + " not null" 
									+ "," 
						+ "LocId" + " bigint" + " not null" 
									+ "," 
						+ "LocP1" + " text" + " not null" 
									+ "," 
						+ "LocP2" + " text" + " not null" 
									+ "," 
						+ "ReqDt" + " text" + " not null" 
									+ "," 
						+ "Rate" + " real" + " not null" 
									+ "," 
						+ "RateType" + " integer" + " not null" 
									+ "," 
						+ "Dur" + " real" + " not null" 
									+ "," 
						+ "DurType" + " integer" + " not null" 
									+ "," 
						+ "Description" + " text" + " not null" 
									+ "," 
						+ "ExpDt" + " text" + " not null" 
									+ "," 
						+ "Status" + " integer" + " not null"
									+ "," 
						+ "ReqPhotoId" + " bigint" + " not null"
									+ "," 
						+ "RptType" + " integer" + " not null" 
									+ "," 
						+ "RptDow" + " text" + " null" 
									+ "," 
						+ "Distance" + " real" + " not null" 
						+ ");",
				"create table " + "SvcAccept" + "(" 
						+ "SvcAcceptId" + " bigint" + " not null" + " primary key"  
									+ "," 
						+ "ReqNoticeId" + " bigint" + " not null" 
									+ "," 
						+ "SvcReqId" + " bigint" + " not null" 
									+ "," 
						+ "ReqUserId" + " bigint" + " not null" 
									+ "," 
						+ "Status" + " integer" + " not null" 
									+ "," 
						+ "CrtDt" + " text" + " not null" 
						+ ");",
				"create table " + "ReqSvcStatus" + "(" 
						+ "SvcReqId" + " bigint" + " not null" + " primary key"  
									+ "," 
						+ "ReqUserId" + " bigint" + " not null" 
							 		+ "," 
						+ "ReqNoticeId" + " bigint" + " not null" 
							 		+ "," 
						+ "SvcAcceptId" + " bigint" + " not null" 
							 		+ "," 
						+ "rsrcType" + " integer" + " not null" 
							 		+ "," 
						+ "reqDt" + " text" + " not null" 
							 		+ "," 
						+ "Status" + " integer" + " not null" 
									+ "," 
						+ "HasFeedback" + " integer" + " not null" 
									+ "," 
						+ "PmtStatus" + " integer" + " not null" 
									+ "," 
						+ "PmtEst" + " real" + " not null" 
									+ "," 
						+ "PmtRef" + " text" + " null" 
									+ "," 
						+ "ModDt" + " text" + " not null" 
									+ "," 
						+ "SvcDur" + " real" + " not null"
									+ "," 
						+ "Renderable" + " integer" + " not null"
						+ ");",
				"create table " + "SvcPf" + "(" 
						+ "SvcPfId" + " bigint" + " not null" + " primary key"  
									+ "," 
						+ "RsrcType" + " integer" + " not null" 
									+ "," 
						+ "Cat1" + " integer" + " not null" 
									+ "," 
						+ "Cat2" + " integer" + " not null" 
									+ "," 
						+ "Dow" + " text" + " not null" 
									+ "," 
						+ "TmFrm" + " text" + " not null" 
									+ "," 
						+ "TmTo" + " text" + " not null" 
									+ "," 
						+ "Rate" + " real" + " not null" 
									+ "," 
						+ "RateType" + " integer" + " not null" 
									+ "," 
						+ "Dur" + " real" + " not null" 
									+ "," 
						+ "DurType" + " integer" + " not null" 
									+ "," 
						+ "RngFrm" + " integer" + " not null" 
									+ "," 
						+ "LocId" + " bigint" + " not null" 
									+ "," 
						+ "KidsOk" + " integer" + " not null" 
									+ "," 
						+ "PetsOk" + " integer" + " not null" 
									+ "," 
						+ "Cert" + " integer" + " not null" 
									+ "," 
						+ "Description" + " text" + " null" 
									+ "," 
						+ "Status" + " integer" + " not null" 
									+ "," 
						+ "ModDt" + " text" + " not null" 
						+ ");",
				"create table " + "SvcThumbPhoto" + "(" 
						+ "UserId" + " bigint" + " not null" + " primary key" 
									+ "," 
						+ "ThumbPhoto" + " blob" + " not null" 
									+ "," 
						+ "ThumbSize" + " integer" + " not null" 
						+ ");",
				"create table " + "ReqThumbPhoto" + "(" 
						+ "UserId" + " bigint" + " not null" + " primary key" 
									+ "," 
						+ "ThumbId" + " bigint" + " not null" 
									+ "," 
						+ "ThumbPhoto" + " blob" + " not null" 
									+ "," 
						+ "ThumbSize" + " integer" + " not null" 
						+ ");",
				"create table " + "SvcPhoto" + "(" 
						+ "SvcPhotoId" + " bigint" + " not null" + " primary key" 
						+ "," 
						+ "ReqUserId" + " bigint" + " not null" 
									+ "," 
						+ "SvcReqId" + " bigint" + " not null" 
									+ "," 
						+ "RsrcType" + " integer" + " not null" 
									+ "," 
						+ "FileName" + " text" + " not null" 
									+ "," 
						+ "ThumbPhoto" + " blob" + " not null" 
									+ "," 
						+ "ThumbSize" + " integer" + " not null" 
									+ "," 
						+ "Photo" + " blob" + " not null" 
									+ "," 
						+ "PhotoSize" + " integer" + " not null" 
									+ "," 
						+ "IsPublic" + " integer" + " not null" 
									+ "," 
						+ "CrtDt" + " text" + " not null" 
									+ "," 
						+ "IsUploaded" + " integer" + " not null" 
						+ ");",
				"create table " + "NotifUpd" + "(" 
						+ "NotifUpdId" + " bigint" + " not null" + " primary key"  
									+ "," 
						+ "MsgType" + " integer" + " not null" 
									+ "," 
						+ "RefId" + " bigint" + " not null"
									+ "," 
						+ "Msg" + " text" + " not null" 
									+ "," 
						+ "CrtDt" + " text" + " not null" 
									+ "," 
						+ "MsgCode" + " integer" + " not null" 
									+ "," 
						+ "Status" + " integer" + " not null" 
						+ ");",
				"create table " + "UserAppState" + "(" 
						+ UserAppState2.SVC_MATCH_RS + " bigint" + " not null" + " primary key" 
									+ "," 
						+ UserAppState2.REQ_NOTICE + " bigint" + " not null" 
									+ "," 
						+ UserAppState2.SVC_REQ_STATUS + " bigint" + " not null" 
									+ "," 
						+ UserAppState2.REQ_SVC_STATUS + " bigint" + " not null" 
									+ "," 
						+ UserAppState2.SVC_ASSIGN + " bigint" + " not null" 
									+ "," 
						+ UserAppState2.NOTIF_UPD + " bigint" + " not null" 
									+ "," 
						+ UserAppState2.FEEDBACK + " bigint" + " not null" 
									+ "," 
						+ UserAppState2.INST_MSG + " bigint" + " not null" 
									+ "," 
						+ UserAppState2.VERIF_STATUS + " bigint" + " not null" 
									+ "," 
						+ UserAppState2.AVAIL_ZONE + " bigint" + " not null" 
									+ "," 
						+ UserAppState2.SYS_MSG + " text" + " null" 
						+ ");",
				"create table " + "SvcFeedback" + "(" 
						+ SvcFeedback2.SVC_FEEDBACK_ID + " bigint" + " not null" + " primary key" 
									+ "," 
						+ SvcFeedback2.REQ_USER_ID + " bigint" + " not null" 
									+ "," 
						+ SvcFeedback2.REQ_NAME + " text" + " not null" 
									+ "," 
						+ SvcFeedback2.SVC_USER_ID + " bigint" + " not null" 
									+ "," 
						+ SvcFeedback2.SVC_NAME + " text" + " not null" 
									+ "," 
						+ SvcFeedback2.SVC_REQ_ID+ " bigint" + " not null" 
									+ "," 
						+ SvcFeedback2.FEEDBACK_TYPE + " integer" + " not null" 
									+ "," 
						+ SvcFeedback2.RSRC_TYPE + " integer" + " not null" 
									+ "," 
						+ SvcFeedback2.FEEDBACK + " text" + " null" 
									+ "," 
						+ SvcFeedback2.RATING + " integer" + " not null" 
									+ "," 
						+ SvcFeedback2.CRT_DT + " text" + " not null" 
				+ ");",				
				"create table " + "InstMsg" + "(" 
						+ InstMsg2.INST_MSG_ID + " bigint" + " not null" + " primary key" 
									+ "," 
						+ InstMsg2.REQ_USER_ID + " bigint" + " not null" 
									+ "," 
						+ InstMsg2.REQ_NAME + " text" + " not null" 
									+ "," 
						+ InstMsg2.SVC_USER_ID + " bigint" + " not null" 
									+ "," 
						+ InstMsg2.SVC_NAME + " text" + " not null" 
									+ "," 
						+ InstMsg2.SVC_REQ_ID+ " bigint" + " not null" 
									+ "," 
						+ InstMsg2.RSRC_TYPE + " integer" + " not null" 
									+ "," 
						+ InstMsg2.REF_ID + " text" + " not null" 
									+ "," 
						+ InstMsg2.REQ_DT + " text" + " not null" 
									+ "," 
						+ InstMsg2.MSG_TYPE + " integer" + " not null" 
									+ "," 
						+ InstMsg2.INST_MSG + " text" + " not null" 
									+ "," 
						+ InstMsg2.CRT_DT + " text" + " not null" 
									+ "," 
						+ InstMsg2.HAS_READ + " integer" + " not null" 
				+ ");", 				
				"create table " + "BtPmtTrans" + "(" 
						+ BtPmtTrans2.BT_PMT_TRANS_ID + " bigint" + " not null" + " primary key" 
									+ "," 
						+ BtPmtTrans2.SVC_REQ_ID + " bigint" + " not null" 
									+ "," 
						+ BtPmtTrans2.AMOUNT + " decimal(10, 2)" + " not null" 
									+ "," 
						+ BtPmtTrans2.PMT_STATUS + " integer" + " not null" 
									+ "," 
						+ BtPmtTrans2.CRT_DT + " text" + " not null" 
									+ "," 
						+ BtPmtTrans2.DUR + " decimal(6, 2)" + " not null" 
				+ ");",
				"drop view if exists " + "UserLocVw" + ";",
				"drop view if exists " + "SvcMatchRsExtVw" + ";",
				"drop view if exists " + "ReqNoticeVw" + ";",
				"drop view if exists " + "ReqSvcVw" + ";",
				"drop view if exists " + "SvcReqVw" + ";",
				"drop view if exists " + "InstMsgVw" + ";",
				"drop view if exists " + "SvcPhotoVw" + ";",
				"drop view if exists " + "DashBoardCntVw" + ";",
				/** 
				 *  Create views
				 */
				"create view " + "UserLocVw" + " as select "
						+ "l." + "UserLocId" + " " + "UserLocId" + ","
						+ "l." + "LocName" + " " + "LocName" + ","
						+ "l." + "Addr1" + " " + "Addr1" + ","
						+ "l." + "Addr2" + " " + "Addr2" + ","
						+ "l." + "City" + " " + "City" + ","
						+ "l." + "State" + " " + "State" + ","
						+ "l." + "Zip" + " " + "Zip" + ","
						+ "l." + "Status" + " " + "Status" + ","
						+ "l." + "ModDt" + " " + "ModDt" + ","
						+ "ifnull(d." + UserInfo2.DFLT_LOC_ID + ", 0) " + "IsDflt"
						+ " from " + "UserLoc" + " l"
						+ " left outer join " + "UserInfo" + " d on d." + UserInfo2.DFLT_LOC_ID + "= " + "l." + "UserLocId"
						+ ";",
				"create view " + "SvcMatchRsExtVw" + " as select "
						+ "r." + "SvcMatchRsId" + " " + "SvcMatchRsId" + ","
						+ "r." + "SvcReqId" + " " + "SvcReqId" + ","
						+ "r." + "SvcUserid" + " " + "SvcUserId" + ","
						+ "r." + "SvcName" + " " + "SvcName" + ","
						+ "r." + "RsrcType" + " " + "RsrcType" + ","
						+ "r." + "Rate" + " " + "Rate" + ","
						+ "r." + "Rating" + " " + "Rating" + ","
						+ "r." + "RatingCnt" + " " + "RatingCnt" + ","
						+ "r." + "Sex" + " " + "Sex" + ","
						+ "r." + "Age" + " " + "Age" + ","
						+ "r." + "Loc" + " " + "Loc" + ","
						+ "r." + "RsRank" + " " + "RsRank" + ","
						+ "r." + "Status" + " " + "Status" + ","
						+ "r." + "CrtDt" + " " + "CrtDt" + ","
						+ "r." + "SvcCred" + " " + "SvcCreds" + ","
						+ "s." + "ThumbPhoto" + " " + "ThumbPhoto" + ","
						+ "ifnull(s." + "ThumbSize" + ", 0) "+ "ThumbSize"
						+ " from " + "SvcMatchRsExt" + " r"
						+ " left outer join " + "SvcThumbPhoto" + " s on s." + "UserId" + " = r." + "SvcUserid"
						+ ";",
				"create view " + "ReqNoticeVw" + " as select "
						+ "n." + "ReqNoticeId" + " " + "ReqNoticeId" + ","
						+ "n." + "SvcReqId" + " " + "SvcReqId" + ","
						+ "n." + "ReqUserId" + " " + "ReqUserId" + ","
						+ "n." + "SvcAssignId" + " " + "SvcAssignId" + ","
						+ "n." + "RsrcType" + " " + "RsrcType" + ","
						+ "n." + "Cat1" + " " + "Cat1" + ","
						+ "n." + "Cat2" + " " + "Cat2" + ","
						+ "n." + "ReqName" + " " + "ReqName" + ","
						+ "n." + "RefId" + " " + "RefId" + ","
						+ "n." + "LocId" + " " + "LocId" + ","
						+ "n." + "LocP1" + " " + "LocP1" + ","
						+ "n." + "LocP2" + " " + "LocP2" + ","
						+ "n." + "ReqDt" + " " + "ReqDt" + ","
						+ "n." + "Rate" + " " + "Rate" + ","
						+ "n." + "RateType" + " " + "RateType" + ","
						+ "n." + "Dur" + " " + "Dur" + ","
						+ "n." + "DurType" + " " + "DurType" + ","
						+ "n." + "Description" + " " + "Description" + ","
						+ "n." + "ExpDt" + " " + "ExpDt" + ","
						+ "n." + "Status" + " " + "Status" + ","
						+ "n." + "ReqPhotoId" + " " + "ReqPhotoId" + ","
						+ "n." + "RptType" + " " + "RptType" + ","
						+ "n." + "RptDow" + " " + "RptDow" + ","
						+ "n." + "Distance" + " " + "Distance" + ","
						+ "ifnull(r." + "ThumbId" + ", 0) "+ "ThumbId" + ","
						+ "r." + "ThumbPhoto" + " " + "ThumbPhoto" + ","
						+ "ifnull(r." + "ThumbSize" + ", 0) "+ "ThumbSize"
						+ " from " + "ReqNotice" + " n"
						+ " left outer join " + "ReqThumbPhoto" + " r on r." + "UserId" + " = n." + "ReqUserId"
						+ ";",
				"create view " + "ReqSvcVw" + " as select "
						+ "a." + "SvcAcceptId" + " " + "SvcAcceptId" + ","
						+ "a." + "ReqNoticeId" + " " + "ReqNoticeId" + ","
						+ "a." + "SvcReqId" + " " + "SvcReqId" + ","
						+ "a." + "ReqUserId" + " " + "ReqUserId" + ","
						+ "n." + "ReqName" + " " + "ReqUser" + ","
						+ "n." + "RefId" + " " + "RefId" + ","
						+ "n." + "RsrcType" + " " + "RsrcType" + ","
						+ "n." + "Cat1" + " " + "Cat1" + ","
						+ "n." + "Cat2" + " " + "Cat2" + ","
						+ "n." + "LocId" + " " + "LocId" + ","
						+ "n." + "LocP1" + " " + "LocP1" + ","
						+ "n." + "LocP2" + " " + "LocP2" + ","
						+ "n." + "ReqDt" + " " + "ReqDt" + ","
						+ "n." + "Rate" + " " + "Rate" + ","
						+ "n." + "RateType" + " " + "RateType" + ","
						+ "n." + "Dur" + " " + "Dur" + ","
						+ "n." + "DurType" + " " + "DurType" + ","
						+ "n." + "Description" + " " + "Description" + ","
						+ "n." + "RptType" + " " + "RptType" + ","
						+ "n." + "RptDow" + " " + "RptDow" + ","
						+ "n." + "Distance" + " " + "Distance" + ","
						+ "s." + "Status" + " " + "ReqStatus" + ","
						+ "s." + "HasFeedback" + " " + "HasFeedback" + ","
						+ "s." + "PmtStatus" + " " + "PmtStatus" + ","
						+ "s." + "PmtEst" + " " + "PmtEst" + ","
						+ "s." + "PmtRef" + " " + "PmtRef" + ","
						+ "a." + "CrtDt" + " " + "CrtDt" + ","
						+ "s." + "ModDt" + " " + "ModDt" + ","
						+ "t." + "ThumbPhoto" + " " + "ThumbPhoto" + ","
						+ "t." + "ThumbSize" + " " + "ThumbSize" + ","
						+ "(select count(*) from " + "SvcPhoto" 
								+ " p where p." + "SvcReqId" + " = a." + "SvcReqId" + ")"  + " " + "SvcPhotoCnt"
						+ ","
						+ "ifnull(fb." + SvcFeedback2.RATING + ", 0) "+ "Rating"
						+ ","
						+ "ifnull(fb." + SvcFeedback2.FEEDBACK + ", 0) "+ "Feedback"
						+ ","
						+ "s." + "SvcDur" + " " + "SvcDur" + ","
						+ "s." + "Renderable" + " " + "Renderable" + ","
						+ "("
								+ "select max(CrtDt)"
								+ " from " + "InstMsg" + " i"
								+ " where i." + InstMsg2.SVC_REQ_ID + " = " + "a." + "SvcReqId"
								+ ") " + "MsgDt"
						+ " from " + "SvcAccept" + " a"
						+ " join " + "ReqNotice" + " n on n." + "ReqNoticeId" + " = a." + "ReqNoticeId" + " and n." + "Status" + " = 11"
						+ " join " + "ReqSvcStatus" + " s on s." + "SvcReqId" + " = a." + "SvcReqId" 
						+ " join " + "ReqThumbPhoto" + " t on t." + "UserId" + " = a." + "ReqUserId"
						+ " left outer join " + "SvcFeedback" + " fb on fb." + SvcFeedback2.SVC_REQ_ID + " = a." + "SvcReqId" + 
								" and fb." + SvcFeedback2.FEEDBACK_TYPE + " = 0"
						+ " where a." + "Status" + " in(11)"
						+ ";",
				"create view " + "SvcReqVw" + " as select "
						+ "s." + "SvcReqId" + " " + "SvcReqId" + ","
						+ "s." + "RefId" + " " + "RefId" + ","
						+ "s." + "Description" + " " + "Description" + ","
						+ "s." + "RsrcType" + " " + "RsrcType" + ","
						+ "s." + "Cat1" + " " + "Cat1" + ","
						+ "s." + "Cat2" + " " + "Cat2" + ","
						+ "s." + "ReqDt" + " " + "ReqDt" + ","
						+ "s." + "Dur" + " " + "Dur" + ","
						+ "s." + "DurType" + " " + "DurType" + ","
						+ "s." + "LocId" + " " + "LocId" + ","
						+ "s." + "Addr1" + " " + "Addr1" + ","
						+ "s." + "Addr2" + " " + "Addr2" + ","
						+ "s." + "City" + " " + "City" + ","
						+ "s." + "State" + " " + "State" + ","
						+ "s." + "Zip" + " " + "Zip" + ","
						+ "s." + "MinAge" + " " + "MinAge" + ","
						+ "s." + "MaxAge" + " " + "MaxAge" + ","
						+ "s." + "Sex" + " " + "Sex" + ","
						+ "s." + "EdLvl" + " " + "EdLvl" + ","
						+ "s." + "Cert" + " " + "Cert" + ","
						+ "s." + "KidsOk" + " " + "KidsOk" + ","
						+ "s." + "PetsOk" + " " + "PetsOk" + ","
						+ "s." + "CrtDt" + " " + "CrtDt" + ","
						+ "s." + "RptType" + " " + "RptType" + ","
						+ "s." + "RptDow" + " " + "RptDow" + ","
						+ "s." + "PSvcReqId"+ " " + "PSvcReqId" + ","
						+ "st." + "Cancelable" + " " + "Cancelable"+ ","
						+ "st." + "Status" + " " + "ReqStatus" + ","
						+ "st." + "PmtStatus" + " " + "PmtStatus" + ","
						+ "st." + "PmtRef" + " " + "PmtRef" + ","
						+ "st." + "ModDt" + " " + "ModDt" + ","
						+ "ifnull(a." + "SvcMatchRsId"+ ", -1) "+ "SvcMatchRsId" + ","
						+ "ifnull(a." + "SvcUserId"+ ", -1) "+ "SvcUserId" + ","
						+ "ifnull(a." + "SvcName"+ ", 'N/A') "+ "SvcName" + ","
						+ "ifnull(a." + "Rate"+ ", -99.99) "+ "Rate" + ","
						+ "p." + "ThumbPhoto" + " " + "ThumbPhoto" + ","
						+ "ifnull(p." + "ThumbSize"+ ", 0) "+ "ThumbSize"+ ","
						+ "ifnull(a." + "Rating" + ", 0.00)"+ " " + "Rating" + ","
						+ "ifnull(a." + "SvcAge" + ", 0) " + "SvcAge" + ","
						+ "ifnull(a." + "SvcSex" + ", " + 2 + ")" + " " + "SvcSex" + ","
						+ "ifnull(a." + "SvcLoc" + ", '') " + "SvcLoc" + ","
						+ "ifnull(a." + "Distance" + ", '') " + "Distance" + ","
						+ "ifnull(a." + "SvcDesc" + ", '') " + "SvcDesc" + ","
						+ "st." + "SvcDur"+ " " + "SvcDur" + ","
						+ "st." + "SvcDur"+ " " + "CfmDur" + ","
						+ " 0.00 " + "PmtAmount"
						+ ","
						+ "(select count(*) from " + "SvcMatchRsExt" 
								+ " r where r." 
								+ "SvcReqId" 
								+ " = s." + "SvcReqId"
								+ " and r." 
								+ "Status" + " = "
										+ 1 
							+ ") " + "SvcCnt"
						+ "," 
						+ "("
							+ "select max(CrtDt)"
							+ " from " + "InstMsg" + " i"
							+ " where i." + InstMsg2.SVC_REQ_ID + " = " + "s." + "SvcReqId"
							+ ") " + "MsgDt"
						+ "," 
						+ "st." + "SvcLatitude"+ " " + "SvcLatitude" + ","
						+ "st." + "SvcLongitude"+ " " + "SvcLongitude"
						+ " from " + "SvcReq" + " s" 
						+ " join " + "SvcReqStatus" + " st on st." + "SvcReqId" + " = s." + "SvcReqId" 
						+ " left outer join " + "SvcAssign" + " a on a." + "SvcReqId"+ " = s." + "SvcReqId"+ " and a." + "Status"+ " not in(12, 15)"
						+ " left outer join " + "SvcThumbPhoto" + " p on p." + "UserId" + " = a." + "SvcUserId"
						+ ";",
				"create view " + "InstMsgVw" + " as select "
						+ "m." + InstMsg2.INST_MSG_ID + " " + InstMsgView.INST_MSG_ID + ","
						+ "m." + InstMsg2.REQ_USER_ID + " " + InstMsgView.REQ_USER_ID + ","
						+ "m." + InstMsg2.REQ_NAME + " " + InstMsgView.REQ_NAME + ","
						+ "m." + InstMsg2.SVC_USER_ID + " " + InstMsgView.SVC_USER_ID + ","
						+ "m." + InstMsg2.SVC_NAME + " " + InstMsgView.SVC_NAME + ","
						+ "m." + InstMsg2.SVC_REQ_ID + " " + InstMsgView.SVC_REQ_ID + ","
						+ "m." + InstMsg2.RSRC_TYPE + " " + InstMsgView.RSRC_TYPE + ","
						+ "m." + InstMsg2.REF_ID + " " + InstMsgView.REF_ID + ","
						+ "m." + InstMsg2.REQ_DT + " " + InstMsgView.REQ_DT + ","
						+ "m." + InstMsg2.MSG_TYPE + " " + InstMsgView.MSG_TYPE + ","
						+ "m." + InstMsg2.INST_MSG + " " + InstMsgView.INST_MSG + ","
						+ "m." + InstMsg2.CRT_DT + " " + InstMsgView.CRT_DT + ","
						+ "m." + InstMsg2.HAS_READ + " " + InstMsgView.HAS_READ 
						+ ","
						+ "ifnull(n.LocP1,'') " + InstMsgView.LOC_P1 + ","
						+ "ifnull(n.LocP2,'') " + InstMsgView.LOC_P2 + ","
						+ "ifnull(n.Cat1,-1) " + InstMsgView.CAT1 + ","
						+ "ifnull(n.Cat2,-1) " + InstMsgView.CAT2 + ","
						+ "ifnull(a.SvcAge, 0) " + InstMsgView.SVC_AGE + ","
						+ "ifnull(a.SvcSex, 0) " + InstMsgView.SVC_SEX + ","
						+ "ifnull(a.SvcLoc, '') " + InstMsgView.SVC_LOC + ""
						+ " from " + "InstMsg" + " m"
						+ " left outer join " + "ReqNotice" + " n on n." + "SvcReqId" + " = m." + InstMsg2.SVC_REQ_ID
						+ " left outer join " + "SvcAssign" + " a on a." + "SvcReqId" + " = m." + InstMsg2.SVC_REQ_ID+ " and a." + "Status"+" = 10"
						+ ";",
				"create view " + "InstMsgReqVw" + " as select "
						+ "m." + InstMsg2.INST_MSG_ID + " " + InstMsgReqView.INST_MSG_ID + ","
						+ "m." + InstMsg2.REQ_USER_ID + " " + InstMsgReqView.REQ_USER_ID + ","
						+ "m." + InstMsg2.REQ_NAME + " " + InstMsgReqView.REQ_NAME + ","
						+ "m." + InstMsg2.SVC_USER_ID + " " + InstMsgReqView.SVC_USER_ID + ","
						+ "m." + InstMsg2.SVC_NAME + " " + InstMsgReqView.SVC_NAME + ","
						+ "m." + InstMsg2.SVC_REQ_ID + " " + InstMsgReqView.SVC_REQ_ID + ","
						+ "m." + InstMsg2.RSRC_TYPE + " " + InstMsgReqView.RSRC_TYPE + ","
						+ "m." + InstMsg2.REF_ID + " " + InstMsgReqView.REF_ID + ","
						+ "m." + InstMsg2.REQ_DT + " " + InstMsgReqView.REQ_DT + ","
						+ "m." + InstMsg2.MSG_TYPE + " " + InstMsgReqView.MSG_TYPE + ","
						+ "m." + InstMsg2.INST_MSG + " " + InstMsgReqView.INST_MSG + ","
						+ "m." + InstMsg2.CRT_DT + " " + InstMsgReqView.CRT_DT + ","
						+ "m." + InstMsg2.HAS_READ + " " + InstMsgReqView.HAS_READ 
						+ "," + "r.Cat1 " + InstMsgSvcView.CAT1 + ","
						+ "r.Cat2 " + InstMsgSvcView.CAT2 + ","
						+ "a.SvcAge " + InstMsgReqView.SVC_AGE + ","
						+ "a.SvcSex " + InstMsgReqView.SVC_SEX + ","
						+ "a.SvcLoc " + InstMsgReqView.SVC_LOC
						+ "," + "s.Status "+InstMsgReqView.STATUS+""
						+ " from " + "InstMsg" + " m"
						+ " join " + "SvcReqStatus" + " s on s." + "SvcReqId" + " = m." + InstMsg2.SVC_REQ_ID
						+ " join " + "SvcReq" + " r on r." + "SvcReqId" + " = m." + InstMsg2.SVC_REQ_ID
						+ " join " + "SvcAssign" + " a on a." + "SvcReqId" + " = m." + InstMsg2.SVC_REQ_ID+ " and a." + "Status"+" = 10"
						+ ";",
				"create view " + "InstMsgSvcVw" + " as select "
						+ "m." + InstMsg2.INST_MSG_ID + " " + InstMsgSvcView.INST_MSG_ID + ","
						+ "m." + InstMsg2.REQ_USER_ID + " " + InstMsgSvcView.REQ_USER_ID + ","
						+ "m." + InstMsg2.REQ_NAME + " " + InstMsgSvcView.REQ_NAME + ","
						+ "m." + InstMsg2.SVC_USER_ID + " " + InstMsgSvcView.SVC_USER_ID + ","
						+ "m." + InstMsg2.SVC_NAME + " " + InstMsgSvcView.SVC_NAME + ","
						+ "m." + InstMsg2.SVC_REQ_ID + " " + InstMsgSvcView.SVC_REQ_ID + ","
						+ "m." + InstMsg2.RSRC_TYPE + " " + InstMsgSvcView.RSRC_TYPE + ","
						+ "m." + InstMsg2.REF_ID + " " + InstMsgSvcView.REF_ID + ","
						+ "m." + InstMsg2.REQ_DT + " " + InstMsgSvcView.REQ_DT + ","
						+ "m." + InstMsg2.MSG_TYPE + " " + InstMsgSvcView.MSG_TYPE + ","
						+ "m." + InstMsg2.INST_MSG + " " + InstMsgSvcView.INST_MSG + ","
						+ "m." + InstMsg2.CRT_DT + " " + InstMsgSvcView.CRT_DT + ","
						+ "m." + InstMsg2.HAS_READ + " " + InstMsgSvcView.HAS_READ 
						+ "," + "n.LocP1 " + InstMsgSvcView.LOC_P1 + ","
						+ "n.LocP2 " + InstMsgSvcView.LOC_P2 + ","
						+ "n.Cat1 "+InstMsgSvcView.CAT1+""
						+ "," + "n.Cat2 " + InstMsgSvcView.CAT2 + ""
						+ "," + "n.Dur "+InstMsgSvcView.DUR+""
						+ "," + "n.DurType "+InstMsgSvcView.DUR_TYPE+""
						+ "," + "s.Status "+InstMsgSvcView.STATUS+""
						+ " from " + "InstMsg" + " m"
						+ " join " + "ReqSvcStatus" + " s on s." + "SvcReqId" + " = m." + InstMsg2.SVC_REQ_ID
						+ " join " + "ReqNotice" + " n on n." + "SvcReqId" + " = m." + InstMsg2.SVC_REQ_ID
						+ ";",
				"create view " + "SvcPhotoVw" + " as select "
						+ "n." + "SvcReqId" + " " + "SvcReqId" + ","
						+ "n." + "ReqName" + " " + "ReqName" + ","
						+ "n." + "RsrcType" + " " + "RsrcType" + ","
						+ "n." + "RefId" + " " + "RefId" + ","
						+ "n." + "ReqDt" + " " + "ReqDt" + ","
						+ "p." + "SvcPhotoId" + " " + "SvcPhotoId" + ","
						+ "p." + "ThumbPhoto" + " " + "ThumbPhoto" + ","
						+ "p." + "Photo" + " " + "Photo" + ","
						+ "p." + "CrtDt" + " " + "CrtDt" 
						+ " from " + "ReqNotice" + " n"
						+ " join " + "SvcPhoto" + " p on p." + "SvcReqId" + " = n." + "SvcReqId"
						+ ";",
				"create view " + "DashBoardCntVw" + " as select "
						+ "(select count(*) cnt from " + "UserCred" 
						+ ") " + DashBoardCountView.CREDENTIAL + ","
						+ "(select count(*) cnt from " + "UserLoc" 
						+ ") " + DashBoardCountView.LOCATION + ","
						+ "(select count(*) cnt from " + "SvcReqStatus" 
							+ " where " + "Status" + " in(8, 9, 10, 11, 12, 13, 15, 17, 20, 21)"
						+ ") " + DashBoardCountView.ACTIVE_REQ + ","
						+ "(select count(*) cnt from " + "SvcReqStatus" 
							+ " where " + "Status" + " in(14, 16, 22)"
						+ ") " + DashBoardCountView.COMP_REQ + ","
						+ "(select count(*) cnt from " + "ReqNotice" 
							+ " where " +  "Status" + " in(8, 10) "
							+ ") " + DashBoardCountView.REQ_NOTICE + ","
						+ "(select count(*) cnt from " + "ReqSvcStatus" 
							+ " where " + "Status" + " in(11,13)"
						+ ")  "+ DashBoardCountView.ACTIVE_SVC + ","
						+ "(select count(*) cnt from " + "ReqSvcStatus" 
						+ " where " + "Status" + " in(14, 16)"
						+ ")  "+ DashBoardCountView.COMP_SVC + ","
						+ "(select count(*) cnt from " + "SvcFeedback" + " f"
						+ " join " + "User" + " u on u." + User2.USER_ID + " = f." + SvcFeedback2.SVC_USER_ID
						+ " and " + SvcFeedback2.FEEDBACK_TYPE + " = 0"
						+ ") " + DashBoardCountView.SVC_FEEDBACK
						+ ";",
				// Record the installing status
				"insert into " + "SaStatus" + "("
						+ "Status" +","
						+ "StatusCode" + "," 
						+ "ModDt"
						+ ")" 
						+ " values( " 
							+ 0  + ", 'INSTALLING', '2016-06-03 08:00:00'" 
						+ ");" 
				};

		// No transaction wraps this loop. Each statement commits on its own, so an SQLException
		// from any entry stops the loop and leaves the schema half built. initializeDb2 then
		// removes the file and rethrows that exception.
		for( int i = 0; i < createTableSql.length; i++ )
		{
			// execSQL runs one statement per call, which is why each array entry holds exactly one
			// statement. The database field must already be open, and initializeDb2 opens it by
			// path before calling this method.
			this.database.execSQL(createTableSql[i]);
		}
    }
	
	/**
	 * Returns null until initializeDb2 has opened the file, and also after a failed first run. The
	 * close method of this helper also closes the handle returned here.
	 */
	public SQLiteDatabase getDatabase()
	{
		return database;
	}
	
	@Override
	public synchronized void close() 
	{
		// Closes the path-opened handle first and then lets SQLiteOpenHelper close any handle it
		// holds. The field is not cleared, so afterwards getDatabase returns a closed handle, and
		// initializeDb2 sees a non-null field and does not reopen it.
		if( null != this.database )
		{
			this.database.close();
		}
	    super.close();
	}
	
	/**
	 * Empty because the schema comes from the copied asset plus createTables. SQLiteOpenHelper
	 * calls it when copyDbFromAssets first creates the helper's own file.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// SQLiteOpenHelper calls this when the version stored in its file is lower than the
		// version given to its constructor.
		Log.i("SwiftApp", className+".onUpgrade(SQLiteDatabase db, int oldVersion<"+oldVersion+">, int newVersion<"+newVersion+">)" );
		// This branch runs the empty onCreate and raises the static dbVersion to newVersion, so
		// instances built afterwards pass the higher version. Nothing here rebuilds or migrates
		// the copied file.
		if( dbVersion < newVersion )
		{
			onCreate(db);
			dbVersion = newVersion;
		}
	}

	/**
	 * Call this before getDatabase. On the first run it copies the asset, builds the schema and
	 * stamps the version. On later runs it only opens the existing file. An IOException during the
	 * copy is logged, the file is removed and database stays null, so the open below throws
	 * because no file is at the path.
	 */
	public void initializeDb2() 
	{
		// checkDb2 chooses between full first-run setup and a plain open. Any entry at the path
		// skips the setup.
		if( !this.checkDb2() )
		{
	        // database does not exist, copy it from assets
	        try 
	        {
	        	// Copy prepopulated database from asset folder
	            this.copyDbFromAssets();
			    // Opened by path without a create flag, so this opens the file just copied.
			    // createTables runs through this field, so it must be set first.
			    this.database = 
			       SQLiteDatabase.openDatabase(
			    		   				this.context.getApplicationInfo().dataDir+"/"+"swiftDb.db", 
			    		   				null, 
			                			SQLiteDatabase.OPEN_READWRITE
			                				);
				this.createTables();
		        // Writes the version into the copied file's user_version header. This happens only
		        // after every schema statement has succeeded, and a file whose setup failed is
		        // deleted anyway.
		        this.database.setVersion(dbVersion);
	        } 
	        catch (IOException e) 
	        {
				// The copy failed. After logging, the partial file is removed so checkDb2 reports
				// no file next time. The exception is not rethrown, and control falls through to
				// the open below.
				Log.i("SwiftApp", className+".initializeDb()------------>IOException<"+e.getMessage()+">" );
				this.deleteDbFile();
	        }
	        catch (RuntimeException e)
	        {
	        	// Also catches SQLException from execSQL or openDatabase, since
	        	// android.database.SQLException extends RuntimeException. Cleanup closes the
	        	// handle and removes the half-built file and its journal before rethrowing, so the
	        	// caller sees the original failure and the next call starts from a fresh copy.
	        	this.deleteDbFile();
	        	throw e;
	        }
		}
		
		// Null here on a run where the file already existed, or after the IOException path. Once
		// set, the field is kept, so a second call reuses the open handle instead of opening
		// another.
		if( null == this.database )
		{
			// Without CREATE_IF_NECESSARY an empty database is never created here, so a missing
			// file reaches the caller as an exception rather than as an empty schema.
			this.database = 
				       SQLiteDatabase.openDatabase(
				    		   				this.context.getApplicationInfo().dataDir+"/"+"swiftDb.db", 
				    		   				null, 
		                			SQLiteDatabase.OPEN_READWRITE
		                				);
		}
	}

	/**
	 * Closes the directly opened handle and removes an incompletely initialized database file.
	 */
	private void deleteDbFile()
	{
		// Closing first releases the file before it is removed. Setting the field to null lets the
		// later null check in initializeDb2 reopen the file by path.
		if( null != this.database )
		{
			this.database.close();
			this.database = null;
		}
		String fileName = this.context.getApplicationInfo().dataDir+"/"+"swiftDb.db";
		// delete returns false without throwing when nothing is there, for example after a copy
		// that failed before creating the output. Both delete results are ignored.
		new File(fileName).delete();
		// SQLite keeps its rollback journal next to the database under the same name plus
		// -journal. Removing it as well means no leftover journal sits beside a later fresh copy.
		new File(fileName+"-journal").delete();
	}

}
