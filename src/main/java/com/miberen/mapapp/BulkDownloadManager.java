/*
 * Keeps a SQLite record of bulk tile downloads, one row per download in the bulkdownloads table,
 * and reports row changes to an optional listener. DatabaseHelper creates or rebuilds the table,
 * and the private constructor opens it once for writing; every query, insert, update and delete
 * below goes through that single handle. Inserts and stats updates gather columns from a
 * TiledMapLayer, a BoundingBox and file counters, and derive the complete flag from those
 * counters. Reads map each row back into a BlkDlInfo, which can also travel in a Parcel. Most data
 * methods are synchronized, so they run one at a time per instance, and instances are obtained
 * through the companion, which hands SingletonHolder the constructor reference as its factory.
 */
package com.miberen.mapapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcel;
import android.os.Parcelable;

import model.BoundingBox;
import app.geo.Logger;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import waypoints.LayerRepository;

public final class BulkDownloadManager {
   /**
    * Companion built on SingletonHolder, with the Function1 in
    * BulkDownloadManager$BulkDownloadManagerCompanion$1 as its factory.
    */
   public static final BulkDownloadManager.BulkDownloadManagerCompanion companion = new BulkDownloadManager.BulkDownloadManagerCompanion((DefaultConstructorMarker)null);
   /**
    * Writable handle opened once in the constructor; every method here reads and writes through
    * it, and getDatabase exposes it directly.
    */
   private final SQLiteDatabase db;
   /**
    * Optional change listener; updateValues, deleteDownload and deleteDownloads call it only while
    * it is non-null, and it stays null until setListener is called.
    */
   private DownloadListener listener;

   private BulkDownloadManager(Context context) {
      // The helper is built on the application context rather than the given one, so it does not
      // keep a shorter-lived context such as an activity.
      Context appContext = context.getApplicationContext();
      Intrinsics.checkExpressionValueIsNotNull(appContext, "ctx.applicationContext");
      // getWritableDatabase opens bulkdownloads.db before the handle is kept, running
      // DatabaseHelper.onCreate on first use or onUpgrade when the stored version is below 10.
      SQLiteDatabase database = (new BulkDownloadManager.DatabaseHelper(appContext)).getWritableDatabase();
      Intrinsics.checkExpressionValueIsNotNull(database, "BulkDownloadDBOpenHelper\u2026Context).writableDatabase");
      this.db = database;
   }

   /**
    * Public constructor reached by the companion's factory; the marker argument is ignored, and
    * all setup happens in the private constructor.
    */
   public BulkDownloadManager(Context context, DefaultConstructorMarker marker) {
      this(context);
   }

   // Applies the default value -1 to every trailing argument whose bit is set in mask.
   public static long insertBboxDownload$default(BulkDownloadManager manager, Context ctx, String name, String progressDesc, TiledMapLayer tcInfo, BoundingBox bbox, int fromZoom, int toZoom, float baseScale, long filesOverall, long filesDownloaded, long filesExisting, long filesFailed, long sizeBytes, int mask, Object handler) {
      // Mask bit n stands for argument n counted from ctx as 0, so bits 256 to 4096 cover
      // filesOverall, filesDownloaded, filesExisting, filesFailed and sizeBytes; for example, mask
      // 768 (256 + 512) sends filesOverall and filesDownloaded as -1 and keeps the rest. With all
      // five defaulted the counters give -1 + -1 = -2 against -1, so the row is stored with
      // complete 0.
      long overall;
      if((mask & 256) != 0) {
         overall = -1L;
      } else {
         overall = filesOverall;
      }

      long downloaded;
      if((mask & 512) != 0) {
         downloaded = -1L;
      } else {
         downloaded = filesDownloaded;
      }

      long existing;
      if((mask & 1024) != 0) {
         existing = -1L;
      } else {
         existing = filesExisting;
      }

      long failed;
      if((mask & 2048) != 0) {
         failed = -1L;
      } else {
         failed = filesFailed;
      }

      if((mask & 4096) != 0) {
         sizeBytes = -1L;
      }

      return manager.insertBboxDownload(ctx, name, progressDesc, tcInfo, bbox, fromZoom, toZoom, baseScale, overall, downloaded, existing, failed, sizeBytes);
   }

   /**
    * Queries bulkdownloads with the given WHERE clause and arguments and turns every row into a
    * BlkDlInfo. It returns an empty list when nothing matches or the cursor is null. When any
    * exception occurs, it passes the exception to Logger.log and returns null, so callers such as
    * getDownload and findOverlappingIds must check for null.
    */
   private final synchronized ArrayList<BulkDownloadManager.BlkDlInfo> queryDownloads(String selection, String[] selectionArgs) {
      ArrayList<BulkDownloadManager.BlkDlInfo> downloads;
      try {
         downloads = new ArrayList<>();
         // files_failed and pgr_desc are not fetched, since BlkDlInfo has no field for either.
         String[] columns = new String[]{"_id", "name", "tcId", "tcName", "tcClassName", "itemID", "type", "tcCachePath", "fileExt", "fileSfx", "bbox", "fromZoom", "toZoom", "baseScale", "tileSize", "timestamp", "files_dl", "files_existing", "files_overall", "sizeBytes"};
         Cursor cursor = this.db.query("bulkdownloads", columns, selection, selectionArgs, (String)null, (String)null, (String)null);
         if(cursor != null) {
            Closeable closeable = (Closeable)cursor;
            Throwable error = null;

            try {
               Cursor rows = (Cursor)closeable;

               // Columns are looked up by name on every row, so their order in the columns array
               // does not matter.
               while(rows.moveToNext()) {
                  BulkDownloadManager.BlkDlInfo info = new BulkDownloadManager.BlkDlInfo();
                  info.setId(rows.getLong(rows.getColumnIndex("_id")));
                  info.setName(rows.getString(rows.getColumnIndex("name")));
                  info.setTcId(rows.getLong(rows.getColumnIndex("tcId")));
                  info.setTcName(rows.getString(rows.getColumnIndex("tcName")));
                  info.setTcClassName(rows.getString(rows.getColumnIndex("tcClassName")));
                  info.setItemId(rows.getLong(rows.getColumnIndex("itemID")));
                  info.setType(rows.getString(rows.getColumnIndex("type")));
                  info.setTcCachePath(rows.getString(rows.getColumnIndex("tcCachePath")));
                  info.setFileExt(rows.getString(rows.getColumnIndex("fileExt")));
                  info.setFileSuffix(rows.getString(rows.getColumnIndex("fileSfx")));
                  // bbox holds the text written by BoundingBox.serialize in the insert methods and
                  // is rebuilt here with BoundingBox.fromString.
                  info.setBbox(BoundingBox.fromString(rows.getString(rows.getColumnIndex("bbox"))));
                  info.setFromZoom(rows.getInt(rows.getColumnIndex("fromZoom")));
                  info.setToZoom(rows.getInt(rows.getColumnIndex("toZoom")));
                  info.setTileSize(rows.getInt(rows.getColumnIndex("tileSize")));
                  info.setBaseScale(rows.getFloat(rows.getColumnIndex("baseScale")));
                  info.setTimestamp(rows.getLong(rows.getColumnIndex("timestamp")));
                  info.setFilesDownloaded(rows.getLong(rows.getColumnIndex("files_dl")));
                  info.setFilesExisting(rows.getLong(rows.getColumnIndex("files_existing")));
                  info.setFilesOverall(rows.getLong(rows.getColumnIndex("files_overall")));
                  info.setSizeBytes(rows.getLong(rows.getColumnIndex("sizeBytes")));
                  downloads.add(info);
               }

               Unit unit = Unit.INSTANCE;
            } catch (Throwable t) {
               error = t;
               throw t;
            } finally {
               // closeFinally closes the cursor whether or not reading failed; a failure is
               // rethrown into the outer catch, so a partly filled list is never returned.
               CloseableKt.closeFinally(closeable, error);
            }
         }
      } catch (Exception e) {
         Logger.log(e);
         downloads = null;
      }

      return downloads;
   }

   /**
    * Writes the given columns into the row with this _id and returns how many rows changed, which
    * is 0 when no row has that id. The listener hears of the id only when at least one row
    * changed.
    */
   public final synchronized int updateValues(long id, ContentValues values) {
      Intrinsics.checkParameterIsNotNull(values, "values");
      boolean updated = false;
      int count = this.db.update("bulkdownloads", values, "_id=?", new String[]{String.valueOf(id)});
      if(count > 0) {
         updated = true;
      }

      if(updated && this.listener != null) {
         DownloadListener currentListener = this.listener;
         if(currentListener == null) {
            Intrinsics.throwNpe();
         }

         // The event carries a one-element array holding the updated id.
         currentListener.onUpdated(DownloadListener.DownloadEventType.BLK_DOWNLOAD, new long[]{id});
      }

      return count;
   }

   /**
    * Adds a row for a download of the given type and item and returns its new _id, or -1 when
    * SQLite rejects the insert, for example because a NOT NULL column such as fileExt is null.
    * Unlike insertBboxDownload, it stores no pgr_desc and takes filesFailed as an int.
    */
   public final synchronized long insertDownload(Context ctx, String name, TiledMapLayer tcInfo, BoundingBox bbox, String type, long itemId, int fromZoom, int toZoom, float baseScale, long filesOverall, long filesDownloaded, long filesExisting, int filesFailed, long sizeBytes) {
      Intrinsics.checkParameterIsNotNull(ctx, "ctx");
      Intrinsics.checkParameterIsNotNull(name, "name");
      Intrinsics.checkParameterIsNotNull(tcInfo, "tcInfo");
      Intrinsics.checkParameterIsNotNull(bbox, "bbox");
      Intrinsics.checkParameterIsNotNull(type, "type");
      ContentValues values = new ContentValues();
      values.put("name", name);
      values.put("type", type);
      values.put("tcId", tcInfo.getId());
      values.put("itemID", itemId);
      values.put("tileSize", tcInfo.getTileSize());
      values.put("tcName", tcInfo.getName(ctx));
      values.put("fileExt", tcInfo.getFileExt());
      values.put("bbox", bbox.serialize());
      // The layer's runtime class name is stored so that getTileCacheInfo can look the layer up by
      // class when the stored tcId no longer resolves.
      values.put("tcClassName", tcInfo.getClass().getName());
      // The cache directory is resolved at insert time and stored as an absolute path; a null
      // result throws before anything is written.
      File cacheDir = CacheDirectoryResolver.Companion.resolve(ctx, tcInfo);
      if(cacheDir == null) {
         Intrinsics.throwNpe();
      }

      values.put("tcCachePath", cacheDir.getAbsolutePath());
      values.put("fromZoom", fromZoom);
      values.put("toZoom", toZoom);
      values.put("baseScale", Float.valueOf(baseScale));
      values.put("files_dl", filesDownloaded);
      values.put("files_existing", filesExisting);
      values.put("files_failed", filesFailed);
      values.put("files_overall", filesOverall);
      // complete is 1 only when downloaded plus existing files equal the overall count; for
      // example, 90 + 10 against 100 gives 1, while 90 + 5 gives 0. Failed files do not count
      // toward it.
      values.put("complete", filesDownloaded + filesExisting == filesOverall?1:0);
      values.put("sizeBytes", sizeBytes);
      values.put("timestamp", System.currentTimeMillis());
      // tcClassName is the null-column-hack argument, which SQLite uses only when values is empty;
      // values always holds columns here.
      return this.db.insert("bulkdownloads", "tcClassName", values);
   }

   /**
    * Adds a row of type bbox with an optional progress description and returns its new _id, or -1
    * if the insert fails. insertBboxDownload$default reaches this method with -1 for any counter
    * left out. No itemID is written, so that column stays NULL for these rows.
    */
   public final synchronized long insertBboxDownload(Context ctx, String name, String progressDesc, TiledMapLayer tcInfo, BoundingBox bbox, int fromZoom, int toZoom, float baseScale, long filesOverall, long filesDownloaded, long filesExisting, long filesFailed, long sizeBytes) {
      Intrinsics.checkParameterIsNotNull(ctx, "ctx");
      Intrinsics.checkParameterIsNotNull(name, "name");
      Intrinsics.checkParameterIsNotNull(tcInfo, "tcInfo");
      Intrinsics.checkParameterIsNotNull(bbox, "bbox");
      ContentValues values = new ContentValues();
      values.put("name", name);
      values.put("type", "bbox");
      String desc;
      // A null description is stored as an empty string, so rows created here never hold NULL in
      // pgr_desc.
      if(progressDesc != null) {
         desc = progressDesc;
      } else {
         desc = "";
      }

      values.put("pgr_desc", desc);
      values.put("tcId", tcInfo.getId());
      values.put("tileSize", tcInfo.getTileSize());
      values.put("tcName", tcInfo.getName(ctx));
      values.put("fileExt", tcInfo.getFileExt());
      values.put("tcClassName", tcInfo.getClass().getName());
      File cacheDir = CacheDirectoryResolver.Companion.resolve(ctx, tcInfo);
      if(cacheDir == null) {
         Intrinsics.throwNpe();
      }

      values.put("tcCachePath", cacheDir.getAbsolutePath());
      values.put("fromZoom", fromZoom);
      values.put("toZoom", toZoom);
      values.put("baseScale", Float.valueOf(baseScale));
      values.put("bbox", bbox.serialize());
      values.put("files_dl", filesDownloaded);
      values.put("files_existing", filesExisting);
      values.put("files_failed", filesFailed);
      values.put("files_overall", filesOverall);
      values.put("complete", filesDownloaded + filesExisting == filesOverall?1:0);
      values.put("sizeBytes", sizeBytes);
      values.put("timestamp", System.currentTimeMillis());
      return this.db.insert("bulkdownloads", "tcClassName", values);
   }

   /**
    * Returns the same handle the methods here use; changes made through it do not reach the
    * listener.
    */
   public final SQLiteDatabase getDatabase() {
      return this.db;
   }

   /**
    * Resolves the map layer a download was made with: first by the stored tcId through
    * LayerRepository, then by the stored layer class name if the id finds nothing. This method is
    * not synchronized.
    */
   public final TiledMapLayer getTileCacheInfo(Context ctx, BulkDownloadManager.BlkDlInfo blkDlInfo) {
      Intrinsics.checkParameterIsNotNull(ctx, "ctx");
      Intrinsics.checkParameterIsNotNull(blkDlInfo, "blkDlInfo");
      LayerRepository store = LayerRepository.Companion.getInstance(ctx);
      TiledMapLayer info = store.getTiledMapLayer(ctx, blkDlInfo.getTcId());
      if(info != null) {
         return info;
      }

      String[] whereArgs = new String[1];
      // A row without tcClassName throws here instead of returning null.
      String className = blkDlInfo.getTcClassName();
      if(className == null) {
         Intrinsics.throwNpe();
      }

      whereArgs[0] = className;
      List<LayerRepository.LayerInfo> entries = store.listLayers("class=?", whereArgs);
      // Fall back to the tile cache class only if it identifies a single entry
      return entries.size() == 1 ? (TiledMapLayer) store.getTiledMapLayer(ctx, CollectionsKt.first(entries).getId()) : null;
   }

   /**
    * Returns the _id of every row matching the WHERE clause, in cursor order. It returns null when
    * the cursor is null or any exception occurs, and the exception goes to Logger.log. Both
    * arguments must be non-null, so a clause without placeholders still needs an empty array.
    */
   public final synchronized ArrayList<Long> queryIds(String selection, String[] whereArgs) {
      Intrinsics.checkParameterIsNotNull(selection, "selection");
      Intrinsics.checkParameterIsNotNull(whereArgs, "whereArgs");

      try {
         ArrayList<Long> ids = new ArrayList<>();
         String[] columns = new String[]{"_id", "name", "tcId", "itemID", "type", "tcCachePath", "fileExt", "fileSfx", "bbox", "fromZoom", "toZoom", "baseScale", "tileSize"};
         Cursor cursor = this.db.query("bulkdownloads", columns, selection, whereArgs, (String)null, (String)null, (String)null);
         if(cursor != null) {
            Closeable closeable = (Closeable)cursor;
            Throwable error = null;

            try {
               Cursor rows = (Cursor)closeable;
               // moveToFirst is false on an empty result, which leaves the list empty rather than
               // null.
               if(rows.moveToFirst()) {
                  do {
                     ids.add(Long.valueOf(rows.getLong(rows.getColumnIndex("_id"))));
                  } while(rows.moveToNext());
               }
            } catch (Throwable t) {
               error = t;
               throw t;
            } finally {
               CloseableKt.closeFinally(closeable, error);
            }

            return ids;
         }
      } catch (Exception e) {
         Logger.log(e);
      }

      return null;
   }

   /**
    * Deletes one row by id and notifies the listener only when a row was actually removed; an
    * unknown id does nothing.
    */
   public final synchronized void deleteDownload(long id) {
      // isOpen is checked first, so a closed handle is skipped instead of reaching delete.
      if(this.db.isOpen() && this.db.delete("bulkdownloads", "_id=?", new String[]{String.valueOf(id)}) > 0 && this.listener != null) {
         DownloadListener currentListener = this.listener;
         if(currentListener == null) {
            Intrinsics.throwNpe();
         }

         currentListener.onDeleted(DownloadListener.DownloadEventType.BLK_DOWNLOAD, new long[]{id});
      }

   }

   /**
    * Rewrites the progress columns of an existing row: zoom range, description, cache path, file
    * counters, complete flag and timestamp. Name, type, bbox and layer identity stay as inserted.
    * The listener is not called here, and an unknown id changes nothing.
    */
   public final synchronized void updateDownloadStats(Context ctx, long id, String progressDesc, TiledMapLayer tcInfo, int fromZoom, int toZoom, long filesOverall, long filesDownloaded, long filesExisting, long filesFailed, long sizeBytes) {
      Intrinsics.checkParameterIsNotNull(ctx, "ctx");
      Intrinsics.checkParameterIsNotNull(tcInfo, "tcInfo");
      ContentValues values = new ContentValues();
      values.put("fromZoom", fromZoom);
      values.put("toZoom", toZoom);
      String desc;
      if(progressDesc != null) {
         desc = progressDesc;
      } else {
         desc = "";
      }

      values.put("pgr_desc", desc);
      // tcCachePath is refreshed from the given layer on every call; a null directory throws
      // before the row is touched.
      File cacheDir = CacheDirectoryResolver.Companion.resolve(ctx, tcInfo);
      if(cacheDir == null) {
         Intrinsics.throwNpe();
      }

      values.put("tcCachePath", cacheDir.getAbsolutePath());
      values.put("files_dl", filesDownloaded);
      values.put("files_existing", filesExisting);
      values.put("files_failed", filesFailed);
      values.put("files_overall", filesOverall);
      // Uses the same completeness rule as the inserts; for example, 40 downloaded plus 60
      // existing of 100 overall sets complete to 1.
      values.put("complete", filesDownloaded + filesExisting == filesOverall?1:0);
      values.put("sizeBytes", sizeBytes);
      values.put("timestamp", System.currentTimeMillis());
      this.db.update("bulkdownloads", values, "_id=?", new String[]{String.valueOf(id)});
   }

   /**
    * Not synchronized; passing null stops further notifications.
    */
   public final void setListener(DownloadListener listener) {
      this.listener = listener;
   }

   /**
    * Deletes all given ids inside one transaction, then sends a single onDeleted event carrying
    * every requested id, whether or not a row existed for it. A null or empty list does nothing.
    */
   public final synchronized void deleteDownloads(ArrayList<Long> ids) {
      if(ids != null && ids.size() != 0) {
         int count = ids.size();
         long[] deletedIds = new long[count];
         this.db.beginTransaction();

         try {
            for(int i = 0; i < count; ++i) {
               this.db.delete("bulkdownloads", "_id=?", new String[]{String.valueOf(((Number)ids.get(i)).longValue())});
               Object item = ids.get(i);
               Intrinsics.checkExpressionValueIsNotNull(item, "ids[i]");
               deletedIds[i] = ((Number)item).longValue();
            }

            // Without this call, endTransaction would roll back every delete made in the loop.
            this.db.setTransactionSuccessful();
         } finally {
            // If a delete throws, endTransaction rolls the deletes back, the exception propagates,
            // and the listener is not called.
            this.db.endTransaction();
         }

         // The notification goes out only after the transaction has ended, so listeners see the
         // committed state.
         if(this.listener != null) {
            DownloadListener currentListener = this.listener;
            if(currentListener == null) {
               Intrinsics.throwNpe();
            }

            currentListener.onDeleted(DownloadListener.DownloadEventType.BLK_DOWNLOAD, deletedIds);
         }
      }

   }

   // Returns the ids of other downloads in the same cache path whose bounding box overlaps the given one.
   public final long[] findOverlappingIds(long id) {
      // This method is not synchronized itself; getDownload and queryDownloads each take the lock
      // only for their own call.
      BulkDownloadManager.BlkDlInfo info = this.getDownload(id);
      if(info == null) {
         // An unknown id is treated as an error here rather than returning null.
         throw new IllegalArgumentException("The given bulk download does not exist!");
      }

      ArrayList<Long> overlappingIds = new ArrayList<>();
      String[] whereArgs = new String[2];
      String cachePath = info.getTcCachePath();
      if(cachePath == null) {
         Intrinsics.throwNpe();
      }

      whereArgs[0] = cachePath;
      whereArgs[1] = String.valueOf(id);
      // Candidates share the cache path and exclude the download itself; for example, id 5 gives
      // the arguments path and "5".
      ArrayList<BulkDownloadManager.BlkDlInfo> others = this.queryDownloads("tcCachePath=? AND _id!=?", whereArgs);
      if(others != null && others.size() > 0) {
         for(BulkDownloadManager.BlkDlInfo other : others) {
            BoundingBox otherBbox = other.getBbox();
            if(otherBbox == null) {
               Intrinsics.throwNpe();
            }

            BoundingBox bbox = info.getBbox();
            if(bbox == null) {
               Intrinsics.throwNpe();
            }

            // Overlap is decided by BoundingBox.overlaps; a null bbox on either side throws before
            // the comparison.
            if(otherBbox.overlaps(bbox)) {
               overlappingIds.add(Long.valueOf(other.getId()));
            }
         }
      }

      // An empty result is returned as null, not as an empty array, so callers must check for
      // null.
      return overlappingIds.size() > 0 ? CollectionsKt.toLongArray(overlappingIds) : null;
   }

   /**
    * Returns the row with this id, or null when no row has it or the query failed.
    */
   public final synchronized BulkDownloadManager.BlkDlInfo getDownload(long id) {
      ArrayList<BulkDownloadManager.BlkDlInfo> downloads = this.queryDownloads("_id=?", new String[]{String.valueOf(id)});
      return downloads != null && !downloads.isEmpty() ? CollectionsKt.first(downloads) : null;
   }

   /**
    * Holder for one bulkdownloads row, filled by queryDownloads through its setters and able to
    * travel through a Parcel.
    */
   public static final class BlkDlInfo implements Parcelable {
      /**
       * Parcel rebuilds instances through CREATOR, which calls the Parcel constructor.
       */
      public static final BulkDownloadManager.BlkDlInfo.ParcelCreator CREATOR = new BulkDownloadManager.BlkDlInfo.ParcelCreator((DefaultConstructorMarker)null);
      private BoundingBox bbox;
      private float baseScale;
      private String fileExt;
      private String fileSuffix;
      private int fromZoom;
      private long id;
      private long itemId;
      private String name;
      private int tileSize;
      private String tcCachePath;
      private long tcId;
      private String tcName;
      private String tcClassName;
      private String type;
      private int toZoom;
      private long timestamp;
      private long sizeBytes;
      private long filesDownloaded;
      private long filesExisting;
      private long filesOverall;

      /**
       * Fields keep their Java defaults until queryDownloads or the Parcel constructor sets them.
       */
      public BlkDlInfo() {
      }

      /**
       * Reads the fields in exactly the order writeToParcel writes them. Adding or moving a field
       * means changing both methods together; otherwise later values are read from the wrong
       * positions.
       */
      public BlkDlInfo(Parcel parcel) {
         this();
         Intrinsics.checkParameterIsNotNull(parcel, "parcel");
         this.id = parcel.readLong();
         this.tcId = parcel.readLong();
         this.tcName = parcel.readString();
         this.tcClassName = parcel.readString();
         this.itemId = parcel.readLong();
         this.type = parcel.readString();
         this.name = parcel.readString();
         this.tcCachePath = parcel.readString();
         this.fileExt = parcel.readString();
         this.fileSuffix = parcel.readString();
         // BoundingBox is read with its own class loader to match the writeParcelable call in
         // writeToParcel.
         this.bbox = (BoundingBox)parcel.readParcelable(BoundingBox.class.getClassLoader());
         this.fromZoom = parcel.readInt();
         this.toZoom = parcel.readInt();
         this.tileSize = parcel.readInt();
         this.baseScale = parcel.readFloat();
         this.timestamp = parcel.readLong();
         this.filesDownloaded = parcel.readLong();
         this.filesExisting = parcel.readLong();
         this.filesOverall = parcel.readLong();
         this.sizeBytes = parcel.readLong();
      }

      public final long getId() {
         return this.id;
      }

      public final void setBaseScale(float baseScale) {
         this.baseScale = baseScale;
      }

      public final void setFromZoom(int fromZoom) {
         this.fromZoom = fromZoom;
      }

      public final void setId(long id) {
         this.id = id;
      }

      public final void setBbox(BoundingBox bbox) {
         this.bbox = bbox;
      }

      public final void setTcName(String tcName) {
         this.tcName = tcName;
      }

      public final long getTcId() {
         return this.tcId;
      }

      public final void setToZoom(int toZoom) {
         this.toZoom = toZoom;
      }

      public final void setTcId(long tcId) {
         this.tcId = tcId;
      }

      public final void setTcClassName(String tcClassName) {
         this.tcClassName = tcClassName;
      }

      public final String getTcName() {
         return this.tcName;
      }

      public final void setTileSize(int tileSize) {
         this.tileSize = tileSize;
      }

      public final void setItemId(long itemId) {
         this.itemId = itemId;
      }

      public final void setType(String type) {
         this.type = type;
      }

      public final String getTcClassName() {
         return this.tcClassName;
      }

      public final void setTimestamp(long timestamp) {
         this.timestamp = timestamp;
      }

      public final void setName(String name) {
         this.name = name;
      }

      @Override
      public int describeContents() {
         return 0;
      }

      public final long getItemId() {
         return this.itemId;
      }

      public final void setFilesDownloaded(long filesDownloaded) {
         this.filesDownloaded = filesDownloaded;
      }

      public final void setTcCachePath(String tcCachePath) {
         this.tcCachePath = tcCachePath;
      }

      public final String getType() {
         return this.type;
      }

      public final void setFilesExisting(long filesExisting) {
         this.filesExisting = filesExisting;
      }

      public final void setFileExt(String fileExt) {
         this.fileExt = fileExt;
      }

      public final String getName() {
         return this.name;
      }

      public final void setFilesOverall(long filesOverall) {
         this.filesOverall = filesOverall;
      }

      public final void setFileSuffix(String fileSuffix) {
         this.fileSuffix = fileSuffix;
      }

      public final String getTcCachePath() {
         return this.tcCachePath;
      }

      public final void setSizeBytes(long sizeBytes) {
         this.sizeBytes = sizeBytes;
      }

      public final String getFileExt() {
         return this.fileExt;
      }

      public final String getFileSuffix() {
         return this.fileSuffix;
      }

      public final BoundingBox getBbox() {
         return this.bbox;
      }

      public final int getFromZoom() {
         return this.fromZoom;
      }

      public final int getToZoom() {
         return this.toZoom;
      }

      public final int getTileSize() {
         return this.tileSize;
      }

      public final float getBaseScale() {
         return this.baseScale;
      }

      public final long getTimestamp() {
         return this.timestamp;
      }

      public final long getFilesDownloaded() {
         return this.filesDownloaded;
      }

      public final long getFilesExisting() {
         return this.filesExisting;
      }

      public final long getFilesOverall() {
         return this.filesOverall;
      }

      public final long getSizeBytes() {
         return this.sizeBytes;
      }

      /**
       * Applies the same test as the complete column: for example, 30 existing plus 70 downloaded
       * of 100 is complete, while counters left at -1 give -2 against -1 and are not.
       */
      public final boolean isComplete() {
         boolean complete;
         if(this.filesExisting + this.filesDownloaded == this.filesOverall) {
            complete = true;
         } else {
            complete = false;
         }

         return complete;
      }

      @Override
      public void writeToParcel(Parcel parcel, int flags) {
         Intrinsics.checkParameterIsNotNull(parcel, "parcel");
         parcel.writeLong(this.id);
         parcel.writeLong(this.tcId);
         parcel.writeString(this.tcName);
         parcel.writeString(this.tcClassName);
         parcel.writeLong(this.itemId);
         parcel.writeString(this.type);
         parcel.writeString(this.name);
         parcel.writeString(this.tcCachePath);
         parcel.writeString(this.fileExt);
         parcel.writeString(this.fileSuffix);
         parcel.writeParcelable((Parcelable)this.bbox, flags);
         parcel.writeInt(this.fromZoom);
         parcel.writeInt(this.toZoom);
         parcel.writeInt(this.tileSize);
         parcel.writeFloat(this.baseScale);
         parcel.writeLong(this.timestamp);
         parcel.writeLong(this.filesDownloaded);
         parcel.writeLong(this.filesExisting);
         parcel.writeLong(this.filesOverall);
         parcel.writeLong(this.sizeBytes);
      }

      /**
       * Creator exposed as CREATOR; createFromParcel and newArray forward to parse and
       * newInfoArray.
       */
      public static final class ParcelCreator implements Parcelable.Creator {
         private ParcelCreator() {
         }

         public ParcelCreator(DefaultConstructorMarker marker) {
            this();
         }

         public BulkDownloadManager.BlkDlInfo parse(Parcel parcel) {
            Intrinsics.checkParameterIsNotNull(parcel, "parcel");
            return new BulkDownloadManager.BlkDlInfo(parcel);
         }

         /**
          * Returns an array of nulls of the requested size, which Parcel then fills.
          */
         public BulkDownloadManager.BlkDlInfo[] newInfoArray(int size) {
            return new BulkDownloadManager.BlkDlInfo[size];
         }

         @Override
         public Object createFromParcel(Parcel parcel) {
            return this.parse(parcel);
         }

         @Override
         public Object[] newArray(int size) {
            return this.newInfoArray(size);
         }
      }
   }

   /**
    * Holder whose factory is the Function1 singleton that calls the public constructor with a
    * Context.
    */
   public static final class BulkDownloadManagerCompanion extends SingletonHolder<BulkDownloadManager, Context> {
      private BulkDownloadManagerCompanion() {
         super((Function1)BulkDownloadManager$BulkDownloadManagerCompanion$1.INSTANCE);
      }

      public BulkDownloadManagerCompanion(DefaultConstructorMarker marker) {
         this();
      }
   }

   public static final class DatabaseHelper extends SQLiteOpenHelper {
      private static String createSql;
      public static final DatabaseHelperCompanion companion = new DatabaseHelperCompanion((DefaultConstructorMarker) null);

      static {
         // The NOT NULL columns are type, tcCachePath, fileExt and complete, so every insert must
         // supply them. baseScale is declared DOUBLE, although a float is written into it.
         createSql = "CREATE TABLE IF NOT EXISTS bulkdownloads (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name  TEXT, type TEXT NOT NULL, pgr_desc TEXT, itemID INTEGER, tcId INTEGER, tcName TEXT, tcClassName TEXT, tcCachePath TEXT NOT NULL, fileExt TEXT NOT NULL, fileSfx TEXT, bbox TEXT, fromZoom INTEGER, toZoom INTEGER, baseScale DOUBLE, tileSize INTEGER, complete INTEGER NOT NULL, files_overall INTEGER, files_dl INTEGER, files_existing INTEGER, files_failed INTEGER, sizeBytes INTEGER, timestamp INTEGER);";
      }

      public DatabaseHelper(Context context) {
         // Version 10 is compared with the version stored in the file to decide whether onUpgrade
         // runs.
         super(context, "bulkdownloads.db", (SQLiteDatabase.CursorFactory)null, 10);
         Intrinsics.checkParameterIsNotNull(context, "context");
      }

      @Override
      public void onCreate(SQLiteDatabase db) {
         Intrinsics.checkParameterIsNotNull(db, "db");
         // IF NOT EXISTS in createSql makes this statement a no-op when the table is already
         // there.
         db.execSQL(createSql);
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
         Intrinsics.checkParameterIsNotNull(db, "db");
         // A database older than version 10 loses all its download rows, because the table is
         // dropped and recreated empty. Drop and create run in one transaction, so a failure
         // leaves the old table in place, and versions 10 and above are left untouched.
         if (oldVersion < 10) {
            try {
               db.beginTransaction();
               db.execSQL("DROP TABLE IF EXISTS bulkdownloads");
               db.execSQL(createSql);
               db.setTransactionSuccessful();
            } finally {
               db.endTransaction();
            }
         }

      }

      /**
       * Empty companion with no members of its own.
       */
      public static final class DatabaseHelperCompanion {
         private DatabaseHelperCompanion() {
         }

         public DatabaseHelperCompanion(DefaultConstructorMarker marker) {
            this();
         }
      }
   }
}
