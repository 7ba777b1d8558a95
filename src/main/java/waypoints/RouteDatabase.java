package waypoints;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import com.miberen.mapapp.DatabaseProvider;
import com.miberen.mapapp.ExportListener;
import com.miberen.mapapp.ExportShareHelper;
import com.miberen.mapapp.FileExporter;
import com.miberen.mapapp.FileImportListener;
import com.miberen.mapapp.IntervalCodec;
import com.miberen.mapapp.R;
import app.io.Importer;

import model.GeoPoint;
import app.io.ParseOptions;
import model.DBItem;
import model.RouteInfo;
import com.miberen.mapapp.model.RouteInstruction;
import com.miberen.mapapp.model.RouteNode;
import com.miberen.mapapp.model.RouteTree;
import app.geo.Logger;
import app.geo.FileUtils;
import app.geo.PolylineSimplifier;
import app.geo.GeoDistance;
import formats.GpxImporter;
import com.miberen.mapapp.xml.GpxWriter;
import formats.KmlImporter;
import formats.KmzImporter;
import com.miberen.mapapp.xml.KmlWriter;
import com.miberen.mapapp.xml.ResultCollector;
import model.Route;
import model.RouteInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Database Manager for routes.
 *
 */
public class RouteDatabase implements DatabaseProvider, FileExporter {

	/**
	 * Application context, taken in the constructor, so this long-lived singleton never holds on
	 * to an Activity.
	 */
	private final Context context;
	private final SQLiteDatabase database;

	private ArrayList<ExportListener> listeners = new ArrayList<ExportListener>();

	/**
	 * Columns are read by name with getColumnIndex, so order does not matter, but every column
	 * read in queryRouteInfos must be listed here.
	 */
	private static final String[] routeColumns = {"_id",
		"name", "activity", "desc",
		"icon", "distance", "points",
		"time", "elev", "src",
		"imported", "itemType", "parentId", "global_id", "rtime"};

	/**
	 * Includes "label", which readPoint copies into the point's extras.
	 */
	private static final String[] pointColumns = {"route_id",
		"lat", "lon",
		"alt", "label"};

	/**
	 * Contour rows have no label column, so queryContour builds points directly instead of using
	 * readPoint.
	 */
	private static final String[] contourColumns = {"route_id",
		"lat", "lon",
		"alt"};

	private static final String[] instructionColumns = {"_id",
		"route_id", "txt",
		"distance", "rtime",
		"interval", "sign"};

	private static final String[] forExportColumns = new String[]{};

	private static RouteDatabase instance = null;

	private RouteDatabase(Context ctx) {
		context = ctx.getApplicationContext();
		final DatabaseHelper helper = new DatabaseHelper(context);
		database = helper.getWritableDatabase();
	}

	/**
	 * Lazily creates one shared instance; the context of the first call is the only one used.
	 */
	public static synchronized RouteDatabase getInstance(Context ctx) {
		if (null == instance) {
			instance = new RouteDatabase(ctx);
		}

		return instance;
	}

	/**
	 * Read a single {@link GeoPoint} including its 'label' extra field from
	 * the actual cursor position.
	 *
	 * @param cursor
	 * @return
	 */
	private GeoPoint readPoint(Cursor cursor) {
		final double lat = cursor.getDouble(cursor
				.getColumnIndex("lat"));
		final double lon = cursor.getDouble(cursor
				.getColumnIndex("lon"));
		final float alt = cursor.getFloat(cursor
				.getColumnIndex("alt"));

		final GeoPoint p = new GeoPoint(lat, lon, alt);

		// A failure reading the label is logged and the point is still returned, just without the
		// label. An empty label is not stored as an extra.
		try {
			final String label = cursor.getString(cursor
					.getColumnIndex("label"));
			if (null != label && label.length() > 0) {
				p.setExtra("label", label);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}

		return p;
	}

	/**
	 * A null or blank route name falls back to the id, e.g. id 42 with ".gpx" gives
	 * "route_42.gpx".
	 */
	private File routeFile(final RouteInfo ri, final File destDir, final String suffix) {
		final String name;
		if (null == ri.getName() || ri.getName().trim().length() == 0) {
			name = "route_" + Long.toString(ri.getId());
		} else {
			name = FileUtils.sanitizeFileName(ri.getName());
		}

		return new File(destDir, new StringBuilder(name).append(suffix).toString());
	}

	/**
	 * Query the DB for the points of a route specified with 'selection'.
	 *
	 * @param selection
	 * @param selectionArgs
	 * @param sortOrder
	 * @return
	 */
	private ArrayList<GeoPoint> queryPoints(final String selection,
											 final String[] selectionArgs, final String sortOrder) {

		// Returns null, not an empty list, when the route has no points or the query fails, so
		// callers must check for null.
		ArrayList<GeoPoint> points = null;
		Cursor cursor = null;

		try {
			cursor = database.query("routepoints", pointColumns, selection,
					selectionArgs, null, null, sortOrder);

			points = new ArrayList<GeoPoint>();

			if (null != cursor && cursor.moveToFirst()) {
				do {
					points.add(readPoint(cursor));
				} while (cursor.moveToNext());
			} else {
				points = null;
			}

		} catch (Exception e) {
			Logger.logException(e);
			points = null;
		} finally {
			if (null != cursor)
				cursor.close();
		}
		return points;
	}

	/**
	 * Import a route from the given Uri.
	 *
	 * @param uri
	 * @param simplify
	 * @return the newly added route's ID or null, if there was an error.
	 */
	private long[] importFromUri(final Uri uri, final String nameTail, final Importer parser,
								 final ParseOptions options, final boolean simplify) throws IOException {

		// Every route found in the source is saved under its own name, nameTail when it has none.
		// Parse errors surface as IOException carrying only the message.
		try {

			final ResultCollector rc = new ResultCollector();

			parser.parse(context, rc, uri, options);

			RouteTree tree = rc.getResult();
			if (null == tree || null == tree.getRoutes() || tree.getRoutes().size() <= 0) {
				return null;
			}

			long[] ids = new long[0];
			for (final RouteNode r : tree.getRoutes()) {
				final long[] id = saveImportedRoute(r.getPoints(), null != r.getName() ? r.getName() : nameTail, r.getDesc(), simplify);
				if (null != id) {
					ids = java.util.Arrays.copyOf(ids, ids.length + 1);
					ids[ids.length - 1] = id[0];
				}
			}
			return ids.length > 0 ? ids : null;

		} catch (SAXException e) {
			throw new IOException(e.getLocalizedMessage());
		}
	}

	/**
	 * A helper method to save the imported route to the DB.
	 *
	 * @param points
	 * @param nameTail
	 * @param simplify
	 * @return
	 */
	private long[] saveImportedRoute(final ArrayList<GeoPoint> points, final String nameTail,
									 final String desc, final boolean simplify) {
		// When simplifying, the reduced points go to routepoints and the full input goes to
		// routecontour. Without simplifying, the input is stored as route points and no contour is
		// written.
		ArrayList<GeoPoint> contour = simplify ? new ArrayList<GeoPoint>() : points;
		ArrayList<GeoPoint> orgPoints = simplify ? points : null;

		// Distance is taken from the full input before simplifying, so the stored distance does
		// not shrink with the reduced point set.
		final double orgDist = new GeoDistance().routeLength(points);
		if (simplify) {
			PolylineSimplifier<GeoPoint> rs = new PolylineSimplifier<GeoPoint>(new PolylineSimplifier.DistanceProvider.GeoDistanceProvider(), new GeoPoint(0.0,
					0.0));
			contour = rs.simplify(25f, points);
		}

		// All inserts share one transaction. An exception skips setTransactionSuccessful, so
		// endTransaction rolls everything back and null is returned.
		try {
			database.beginTransaction();

			final ContentValues cols = new ContentValues();

			final String name;
			if (simplify) {
				name = nameTail + " (DP)";
			} else {
				name = nameTail;
			}

			cols.put("name", name);
			cols.put("desc", desc);
			// Counts the stored route points, which are the reduced ones when simplifying.
			cols.put("points", contour.size());
			cols.put("distance", orgDist);
			cols.put("time", System.currentTimeMillis());
			cols.put("imported", 1);

			final long routeId = database.insert("routes", "name", cols);

			// Clearing drops the routes-table values. Lat/lon are then overwritten per row while
			// route_id stays set. Only lat/lon and the point's name are stored here, so altitude from
			// the import is not kept.
			cols.clear();
			cols.put("route_id", routeId);
			for (final GeoPoint coord : contour) {
				cols.put("lat", coord.getLatitude());
				cols.put("lon", coord.getLongitude());
				cols.put("label", coord.getStringAttribute("label"));
				database.insert("routepoints", "route_id", cols);
			}

			if (null != orgPoints && orgPoints.size() > 0) {
				cols.clear();
				cols.put("route_id", routeId);
				final int cnt = orgPoints.size();
				for (int i = 0; i < cnt; i++) {
					final GeoPoint coord = orgPoints.get(i);
					cols.put("lat", coord.getLatitude());
					cols.put("lon", coord.getLongitude());
					database.insert("routecontour", "route_id", cols);

				}
			}
			database.setTransactionSuccessful();

			return new long[]{routeId};

		} catch (Exception e) {
			Logger.logException(e);
			return null;
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Helper method to query a contour.
	 *
	 * @param selection
	 * @param selectionArgs
	 * @param sortOrder
	 * @return
	 */
	private ArrayList<GeoPoint> queryContour(final String selection,
											  final String[] selectionArgs, final String sortOrder) {

		// Same null contract as queryPoints: null for no rows or on error.
		ArrayList<GeoPoint> contour = null;
		Cursor cursor = null;

		try {
			cursor = database.query("routecontour", contourColumns, selection,
					selectionArgs, null, null, sortOrder);

			contour = new ArrayList<GeoPoint>();

			if (null != cursor && cursor.moveToFirst()) {
				do {
					final double lat = cursor.getDouble(cursor
							.getColumnIndex("lat"));
					final double lon = cursor.getDouble(cursor
							.getColumnIndex("lon"));
					final float alt = cursor.getFloat(cursor
							.getColumnIndex("alt"));

					final GeoPoint p = new GeoPoint(lat, lon, alt);
					contour.add(p);

				} while (cursor.moveToNext());
			} else {
				contour = null;
			}

		} catch (Exception e) {
			Logger.logException(e);
			contour = null;
		} finally {
			if (null != cursor)
				cursor.close();
		}
		return contour;
	}

	/**
	 * Helper method to query a {@link ArrayList} of {@link RouteInstruction}s.
	 *
	 * @param selection
	 * @param selectionArgs
	 * @param sortOrder
	 * @return
	 */
	private ArrayList<RouteInstruction> queryInstructions(final String selection,
																final String[] selectionArgs, final String sortOrder) {

		// Returns null for no rows or on error. The interval column holds the IntervalCodec form
		// written by insertRoute.
		ArrayList<RouteInstruction> instructions = null;
		Cursor cursor = null;

		try {
			cursor = database.query("instructions", instructionColumns, selection,
					selectionArgs, null, null, sortOrder);

			instructions = new ArrayList<RouteInstruction>();

			if (null != cursor && cursor.moveToFirst()) {
				do {
					final RouteInstruction instr = new RouteInstruction();
					instr.setId(cursor.getLong(cursor.getColumnIndex("_id")));
					instr.setText(cursor.getString(cursor.getColumnIndex("txt")));
					instr.setDistance(cursor.getDouble(cursor.getColumnIndex("distance")));
					instr.setTime(cursor.getLong(cursor.getColumnIndex("rtime")));
					instr.setTurnType(cursor.getInt(cursor.getColumnIndex("sign")));
					instr.setPoints(IntervalCodec.decode(cursor.getString(cursor.getColumnIndex("interval"))));

					instructions.add(instr);

				} while (cursor.moveToNext());
			} else {
				instructions = null;
			}

		} catch (Exception e) {
			Logger.logException(e);
			instructions = null;
		} finally {
			if (null != cursor)
				cursor.close();
		}
		return instructions;
	}

	/**
	 * Notify all registered listeners.
	 *
	 * @param routeIds
	 */
	private void notifyListeners(final long[] routeIds) {
		// Every listener gets ChangeType.ROUTE with the given ids. Within this class only
		// updateRoute calls this, so inserts and deletes do not notify.
		if (!listeners.isEmpty()) {
			for (ExportListener l : listeners) {
				l.onExportStarted(ExportListener.ExportType.ROUTE, routeIds);
			}
		}
	}

	/**
	 * Shortcut to get the number of contour points for the given route.
	 *
	 * @param routeId
	 * @return the result of the query or -1 on error
	 */
	private long countContourPoints(final long routeId) {
		final StringBuilder sql = new StringBuilder();
		sql.append("SELECT COUNT(*) FROM ").append("routecontour").append(" WHERE ");
		sql.append("route_id").append("=").append(Long.toString(routeId));
		Logger.log(sql.toString());
		// -1 means the query failed; replaceRoutePoints uses the value only in an assert.
		long result = -1;
		try {
			result = database.compileStatement(sql.toString()).simpleQueryForLong();
		} catch (Exception e) {
			Logger.logException(e);
		}
		return result;
	}

	/**
	 * Runs a SELECT DISTINCT on the route IDs and returns the first value.
	 *
	 * @return the first value or -1 on error
	 */
	public final long countRoutes() {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT DISTINCT(").append(BaseColumns._ID).append(") FROM ");
		sql.append("routes");
		long result = -1;
		try {
			result = database.compileStatement(sql.toString()).simpleQueryForLong();
		} catch (Exception e) {
			Logger.logException(e);
		}
		return result;
	}

	/**
	 * Create a copy of the route or route reverted copy of the route with its
	 * contour, if it is a tracking.
	 *
	 * @param routeId
	 * @param reversed
	 * @return
	 */
	public final long duplicateRoute(final long routeId, final boolean reversed) {
		// Returns -1 when the source route does not exist.
		final RouteInfo ri = getRouteInfo(routeId);
		if (null == ri) {
			return -1;
		}

		final StringBuilder newName = new StringBuilder();
		// Reversed copies get the original name plus the localized "reversed" label in
		// parentheses; plain copies use the copy_of_0 format.
		if (reversed) {
			newName.append(ri.getName()).append(" (").append(
					context.getString(R.string.reversed)).append(")");
		} else {
			final String actName = context.getString(R.string.copy_of_0,
					new Object[]{ri.getName()});
			newName.append(actName);
		}

		// Mutates the fetched info in place. Its id is not used by insertRouteWithContour, so a
		// new row is created.
		ri.setName(newName.toString());

		final ArrayList<GeoPoint> points = getRoutePoints(routeId);
		// Points and contour are reversed separately so both run from end to start. Instructions
		// are not copied, and distance is recomputed on insert.
		if (reversed && null != points) {
			Collections.reverse(points);
		}

		final ArrayList<GeoPoint> contour = getContour(routeId);
		if (reversed && null != contour) {
			Collections.reverse(contour);
		}

		return insertRouteWithContour(ri, points, contour);
	}

	/**
	 * Insert a {@link Route}.
	 *
	 * @param ri
	 * @param route
	 * @return the ID of the new route or -1 if it fails.
	 */
	public long insertRoute(final RouteInfo ri, final Route route) {
		// Any null argument or list returns -1 before the database is touched.
		if (null == ri || null == route || null == route.points || null == route.instructions) {
			return -1;
		}
		long result = -1;

		final long now = System.currentTimeMillis();
		final double dist = new GeoDistance().routeLength(route.points);

		try {
			database.beginTransaction();

			// Only lat/lon of each point are stored here; labels and altitude are not written.
			final ContentValues cols = new ContentValues();
			cols.put("name", ri.getName());
			cols.put("points", route.points.size());
			cols.put("distance", dist);
			cols.put("rtime", route.routeTime);
			cols.put("time", now);
			cols.put("imported", 0);
			cols.put("vehicle", route.vehicle);
			cols.put("ascend", route.ascend);
			cols.put("descend", route.descend);
			cols.put("elev", ri.elevation);
			cols.put("src", ri.source);

			result = database.insert("routes", "name", cols);

			cols.clear();
			cols.put("route_id", result);
			for (final GeoPoint p : (ArrayList<GeoPoint>) route.points) {
				cols.put("lat", p.getLatitude());
				cols.put("lon", p.getLongitude());
				database.insert("routepoints", "route_id", cols);
			}

			// This clear is required: without it the last point's lat/lon would be carried into
			// every instruction row.
			cols.clear();
			cols.put("route_id", result);
			for (final RouteInstruction instr : (ArrayList<RouteInstruction>) route.instructions) {
				cols.put("txt", instr.getText());
				cols.put("rtime", instr.getTime());
				cols.put("distance", instr.getDistance());
				cols.put("interval", IntervalCodec.encode(instr.getPoints()));
				cols.put("sign", instr.getTurnType());
				database.insert("instructions", "route_id", cols);
			}

			// Reached only if every insert succeeded; otherwise endTransaction rolls back and -1
			// is returned.
			database.setTransactionSuccessful();

		} catch (Exception e) {
			Logger.logException(e);
			result = -1;
		} finally {
			database.endTransaction();
		}

		return result;
	}


	/**
	 * Insert a single route's points into the DB.
	 *
	 * @param ri
	 * @param routePoints
	 * @return the newly added route's ID or -1 if it fails.
	 */
	public long insertRoutePoints(final RouteInfo ri, final ArrayList<GeoPoint> routePoints) {
		return insertRouteWithContour(ri, routePoints, null);
	}

	/**
	 * Insert a route plus a contour.
	 *
	 * @param ri
	 * @param routePoints1 - the points of a displayable route.
	 * @param routePoints2 - the points of a contour of the given route
	 * @return the newly added route's ID or -1, if there was an error.
	 */
	public long insertRouteWithContour(final RouteInfo ri, final ArrayList<GeoPoint> routePoints1,
								final ArrayList<GeoPoint> routePoints2) {
		// An empty or null point list returns -1 without writing anything.
		if (null == routePoints1 || routePoints1.size() == 0) {
			return -1;
		}

		long result = -1;
		final long now = System.currentTimeMillis();
		// Distance comes from the contour when one is given, otherwise from the displayable
		// points.
		final double dist = new GeoDistance().routeLength(null != routePoints2 ? routePoints2 : routePoints1);

		try {
			database.beginTransaction();

			final ContentValues cols = new ContentValues();
			cols.put("name", ri.getName());
			cols.put("points", routePoints1.size());
			cols.put("distance", dist);
			cols.put("time", now);
			cols.put("imported", 0);
			cols.put("elev", ri.elevation);
			cols.put("desc", ri.description);
			cols.put("parentId", ri.getParentId());
			result = database.insert("routes", "name", cols);

			cols.clear();
			cols.put("route_id", result);
			for (final GeoPoint p : routePoints1) {
				cols.put("lat", p.getLatitude());
				cols.put("lon", p.getLongitude());
				final String label = p.getStringAttribute("label");
				if (null != label) {
					cols.put("label", label);
				} else {
					cols.remove("label");
				}
				database.insert("routepoints", "route_id", cols);
			}

			// Contour rows keep altitude, unlike route point rows.
			if (null != routePoints2 && routePoints2.size() > 0) {
				cols.clear();
				cols.put("route_id", result);
				final int cnt = routePoints2.size();
				for (int i = 0; i < cnt; i++) {
					final GeoPoint p = routePoints2.get(i);
					cols.put("lat", p.getLatitude());
					cols.put("lon", p.getLongitude());
					cols.put("alt", p.getAltitude());
					database.insert("routecontour", "route_id", cols);
				}
			}

			database.setTransactionSuccessful();

		} catch (Exception e) {
			Logger.logException(e);
			result = -1;
		} finally {
			database.endTransaction();
		}

		return result;
	}

	/**
	 * Get a {@link RouteInfo} for the given route ID.
	 *
	 * @param routeId
	 * @return
	 */
	public RouteInfo getRouteInfo(final long routeId) {
		// Returns null unless exactly one row matches.
		final ArrayList<RouteInfo> ri = queryRouteInfos("_id" + "=?",
				new String[]{Long.toString(routeId)}, null, null);

		if (null != ri && ri.size() == 1) {
			return ri.get(0);
		}

		return null;
	}

	/**
	 * Create a simple GPX file for the route with the given ID in the given folder .
	 *
	 * @param routeId
	 * @param encoding  the wanted encoding for the export.
	 * @param targetDir The target directory
	 * @return the file for the route.
	 */
	public File exportGpx(long routeId, File targetDir, String encoding) throws IOException {
		RouteInfo ri = getRouteInfo(routeId);
		final File gpxFile = routeFile(ri, targetDir, ".gpx");

		ArrayList<GeoPoint> points = getRoutePoints(routeId);
		GpxWriter gw = new GpxWriter(encoding);
		gw.write(ri.getName(), ri.description, points, gpxFile);

		return gpxFile;
	}

	/**
	 * Create a unique name using the given name as the pattern.
	 *
	 * @param name
	 * @return
	 */
	public String uniqueRouteName(String name) {
		// Names are compared trimmed and lower-cased, so the match ignores case.
		final String[] cols = {"_id", "name"};

		final ArrayList<String> names = new ArrayList<String>();

		final Cursor cursor = database.query("routes", cols, null, null, null, null, null);
		if (null != cursor) {
			try {
				if (cursor.moveToFirst()) {
					do {
						final String stored = cursor.getString(cursor.getColumnIndex("name"));
						if (null != stored) {
							names.add(stored.trim().toLowerCase());
						}
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		}

		// Always appends a number, even if the bare name is free: "Walk" with "walk 1" already
		// stored gives "Walk 2". If 1 to 998 are all taken, the name is returned unchanged.
		StringBuilder sb = new StringBuilder(name);
		sb.append(" ");
		for (int i = 1; i < 999; i++) {
			int pos = sb.length();
			sb.append(Integer.toString(i));
			if (!names.contains(sb.toString().toLowerCase())) {
				name = sb.toString();
				break;
			} else {
				sb.delete(pos, sb.length());
			}
		}

		return name;
	}

	/**
	 * Query the DB for {@link RouteInfo}s using the given parameters.
	 *
	 * @param selection
	 * @param selectionArgs
	 * @param orderBy
	 * @param limit
	 * @return
	 */
	public ArrayList<RouteInfo> queryRouteInfos(final String selection, final String[] selectionArgs,
										 final String orderBy, final String limit) {
		// Never returns null. On an error the rows collected so far are returned.
		ArrayList<RouteInfo> results = new ArrayList<RouteInfo>();

		// check, if we've got a contour for the route
		final String[] ctCols = {"route_id", "lat",
				"lon"};

		Cursor cursor = null;
		try {
			// Folders (itemType greater than 0) always sort before routes; the caller's orderBy
			// only orders within each group.
			final StringBuilder sb = new StringBuilder("itemType").append(" DESC");
			if (null != orderBy) {
				sb.append(", ");
				sb.append(orderBy);
			}


			cursor = database.query("routes", routeColumns, selection, selectionArgs,
					null, null, sb.toString(), limit);

			if (null != cursor && cursor.moveToFirst()) {
				do {
					final long id = cursor.getLong(cursor
							.getColumnIndex("_id"));
					final String name = cursor.getString(cursor
							.getColumnIndex("name"));
					final RouteInfo ri = new RouteInfo(id, name);
					ri.activity = cursor
							.getString(cursor
									.getColumnIndex("activity"));
					ri.description = cursor.getString(cursor
							.getColumnIndex("desc"));
					ri.icon = cursor.getInt(cursor
							.getColumnIndex("icon"));
					ri.distance = cursor.getDouble(cursor
							.getColumnIndex("distance"));
					ri.pointCount = cursor.getInt(cursor
							.getColumnIndex("points"));
					ri.time = cursor.getLong(cursor
							.getColumnIndex("time"));
					ri.imported = cursor.getInt(cursor.getColumnIndex("imported")) > 0;
					ri.setParentId(cursor.getLong(cursor.getColumnIndex("parentId")));
					ri.setFolder(cursor.getInt(cursor.getColumnIndex("itemType")) > 0);

					ri.elevation = cursor.getInt(cursor.getColumnIndex("elev"));
					ri.source = cursor.getInt(cursor.getColumnIndex("src"));
					ri.duration = cursor.getLong(cursor.getColumnIndex("rtime"));
					final int gidIdx = cursor.getColumnIndex("global_id");
					ri.cloudId = cursor.isNull(gidIdx) ? -1 : cursor.getLong(gidIdx);
					// hasElevation is derived here from elev, not read from its own column.
					ri.hasElevation = ri.elevation > 0;

					ri.hasContour = false;

					// Each route costs two extra queries, one on contour and one on instructions,
					// only to set the has-flags.
					Cursor ctCursor = database.query("routecontour", ctCols,
							"route_id" + "=?", new String[]{Long.toString(id)},
							null, null, null, null);

					if (null != ctCursor) {
						if (ctCursor.moveToFirst() && ctCursor.getCount() > 0) {
							ri.hasContour = true;
						}
						ctCursor.close();
					}

					Cursor instrCursor = null;

					try {
						instrCursor = database.query("instructions", instructionColumns,
								"route_id" + "=?", new String[]{Long.toString(id)},
								null, null, null, null);
						if (null != instrCursor) {
							if (instrCursor.moveToFirst() && instrCursor.getCount() > 0) {
								ri.hasInstructions = true;
							}
							ri.instructionCount = instrCursor.getCount();
						}

					} catch (Exception e) {
						Logger.logException(e);
					} finally {
						if (null != instrCursor) {
							instrCursor.close();
						}
					}

					results.add(ri);

				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			Logger.logException(e);
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return results;
	}

	/**
	 * Get a list of {@link RouteInfo}s for the given IDs.
	 *
	 * @param ids
	 * @return
	 */
	public ArrayList<RouteInfo> getRouteInfosByIds(final long... ids) {
		// Builds one placeholder per id, e.g. ids {3, 7} gives "_id IN (?, ?)" with args {"3",
		// "7"}. A null array returns null.
		ArrayList<RouteInfo> result = null;
		if (null != ids) {
			int size = ids.length;

			StringBuilder sb = new StringBuilder("_id").append(" IN (");
			String[] selectionArgs = new String[size];
			for (int i = 0; i < size; i++) {
				sb.append("?");
				if (i < size - 1) {
					sb.append(", ");
				}
				selectionArgs[i] = Long.toString(ids[i]);
			}
			sb.append(")");

			result = queryRouteInfos(sb.toString(), selectionArgs, null, null);
		}

		return result;
	}

	/**
	 * Create a folder for the given name.
	 *
	 * @param ctx
	 * @param name
	 * @param parentId the folder it is created in, -1 for the top level
	 */
	public void createFolder(final Context ctx, final String name, final long parentId) {
		// A folder is a routes row with itemType 1 and no points. queryRouteInfos maps it to
		// isFolder and sorts it first. Listeners are not notified.
		ContentValues cols = new ContentValues();
		cols.put("name", name);
		cols.put("desc", ctx.getString(R.string.folder));
		cols.put("time", System.currentTimeMillis());
		cols.put("itemType", 1);
		cols.put("parentId", parentId);
		database.insert("routes", "name", cols);
	}

	/**
	 * Register a change listener.
	 *
	 * @param routeListener
	 */
	public void addListener(ExportListener routeListener) {
		synchronized (listeners) {
			listeners.add(routeListener);
		}
	}

	/**
	 * Update parent IDs for the given items.
	 *
	 * @param items
	 */
	public void updateParents(final List<? extends DBItem> items) {
		// One update per item in a single transaction; if any update throws, none of them is
		// applied.
		database.beginTransaction();
		try {
			ContentValues cols = new ContentValues();
			for (DBItem item : items) {
				cols.put("parentId", item.getParentId());
				database.update("routes", cols, "_id" + "=?", new String[]{Long.toString(item.getId())});
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Update the given route ID with the given cols
	 *
	 * @param id
	 * @param cols
	 * @return
	 */
	public boolean updateRoute(final long id, final ContentValues cols) {
		// Listeners are notified only when at least one row actually changed.
		final String whereClause = new StringBuilder(BaseColumns._ID).append("=?").toString();
		final boolean result = database.update("routes", cols, whereClause, new String[]{Long.toString(id)}) > 0;
		if (result) {
			notifyListeners(new long[]{id});
		}

		return result;
	}

	/**
	 * Update a {@link RouteInfo}.
	 *
	 * @param ri
	 * @return
	 */
	public boolean updateRouteInfo(final RouteInfo ri) {
		// Only name and description are written; other fields of ri are ignored.
		final ContentValues cols = new ContentValues();
		cols.put("name", ri.getName());
		cols.put("desc", ri.description);
		return updateRoute(ri.getId(), cols);
	}

	/**
	 * Replace the existing points of the route with the given id with the given points.
	 *
	 * @param ri
	 * @param newPoints
	 */
	public boolean replaceRoutePoints(final RouteInfo ri, final ArrayList<GeoPoint> newPoints, int altCnt) {
		// Rewrites the contour if the route has one, otherwise the route points. The asserts
		// require an unchanged point count and run only when assertions are enabled.
		if (null == ri || null == newPoints) {
			throw new IllegalArgumentException("None of the given arguments must be null.");
		}
		int newPointsSize = newPoints.size();

		final String tableName;
		if (ri.hasContour) {
			long contourPointCnt = countContourPoints(ri.getId());
			assert contourPointCnt == newPointsSize;
			tableName = "routecontour";
		} else {
			assert ri.pointCount == newPointsSize;
			tableName = "routepoints";
		}

		try {
			database.beginTransaction();

			final String[] whereClauseArgs = new String[]{Long.toString(ri.getId())};

			StringBuilder sb = new StringBuilder("route_id").append("=?");
			// The delete and the reinserts are in one transaction. An exception propagates after
			// rollback, leaving the old points in place.
			database.delete(tableName, sb.toString(), whereClauseArgs);

			final ContentValues cols = new ContentValues();
			cols.put("route_id", ri.getId());
			// Rows are rewritten with lat/lon/alt only, so route point labels are not kept.
			for (int i = 0; i < newPointsSize; i++) {
				GeoPoint p = newPoints.get(i);
				cols.put("lat", p.getLatitude());
				cols.put("lon", p.getLongitude());
				cols.put("alt", p.getAltitude());
				database.insert(tableName, "route_id", cols);
			}
			// Only elev is updated on the route row; the points count and distance are left as
			// they were.
			ContentValues otherCols = new ContentValues();
			otherCols.put("elev", altCnt);

			sb.setLength(0);
			sb.append("_id").append("=?");
			database.update("routes", otherCols, sb.toString(), whereClauseArgs);

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

		return true;
	}

	/**
	 * Import a route file.
	 *
	 * @param ctx
	 * @param uri
	 * @param nameTail
	 * @param simplify
	 * @return
	 */
	public long[] importRouteFile(final Context ctx, final Uri uri, final String nameTail,
								  final ParseOptions options, final boolean simplify) throws IOException {
		try {
			// Uses the ctx argument rather than the stored application context. Only the first
			// route is saved.
			final GpxImporter gpxParser = new GpxImporter(true);
			final ResultCollector rc = new ResultCollector(false);
			gpxParser.parse(ctx, rc, uri, options);

			if (null == rc.getResult() || !rc.getResult().hasRoutes()) {
				return null;
			}

			final RouteNode r = (RouteNode) rc.getResult().getRoutes().get(0);
			return saveImportedRoute(r.getPoints(), nameTail, r.getDesc(), simplify);

		} catch (SAXException e) {
			throw new IOException(e.getLocalizedMessage());
		}
	}

	/**
	 * Import a route from the given XML URI string.
	 *
	 * @param uri
	 * @param options
	 * @return the new routes ID or null, if even not one route was found.
	 * @throws IOException
	 */
	public long[] importRouteXml(final Uri uri, final String nameTail, final ParseOptions options,
								 final boolean simplify) throws IOException {
		try {
			final KmlImporter kmlParser = new KmlImporter();
			final ResultCollector rc = new ResultCollector();
			// Only the first route in the KML is saved; null is returned when there is none.
			kmlParser.parse(context, rc, uri, options);

			RouteTree tree = rc.getResult();
			if (null == tree || null == tree.getRoutes() || tree.getRoutes().size() <= 0) {
				return null;
			}

			final RouteNode r = (RouteNode) tree.getRoutes().get(0);
			return saveImportedRoute(r.getPoints(), nameTail, r.getDesc(), simplify);

		} catch (SAXException e) {
			throw new IOException(e.getLocalizedMessage());
		}
	}

	/**
	 * Get the first {@link GeoPoint} of the route with the given ID.
	 *
	 * @param routeId
	 * @return
	 */
	public GeoPoint getFirstPoint(final long routeId) {
		StringBuilder sb = new StringBuilder("route_id").append("=?");

		Cursor cursor = null;

		try {
			// Limit "1" with no sort order, so "first" is whichever row the database returns
			// first.
			cursor = database.query("routepoints", pointColumns, sb.toString(), new String[]{Long.toString(routeId)}, null, null, null, "1");

			if (null == cursor) {
				return null;
			}

			if (!cursor.moveToFirst()) {
				return null;
			}

			return readPoint(cursor);
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
	}

	/**
	 * Create a simple KML file for the route with the given ID in the given folder .
	 *
	 * @param routeId
	 * @param encoding  the wanted encoding for the export.
	 * @param targetDir the directory for the file.
	 * @return the file the route was written to.
	 * @throws IOException
	 */
	public File exportKml(long routeId, File targetDir, String encoding) throws IOException {
		RouteInfo ri = getRouteInfo(routeId);
		final File kmlFile = routeFile(ri, targetDir, ".kml");

		ArrayList<GeoPoint> points = getRoutePoints(routeId);
		KmlWriter writer = new KmlWriter();
		writer.write(ri.getName(), points, kmlFile);

		return kmlFile;
	}

	/**
	 * Update the points for the route.
	 *
	 * @param ri     the route info
	 * @param points the new points for the route
	 * @return false if an error rolled the update back
	 */
	public boolean updateRoutePoints(final RouteInfo ri, final ArrayList<GeoPoint> points) {
		try {
			final String[] whereClauseArgs = new String[]{Long.toString(ri.getId())};

			// The header update, the delete and the reinserts succeed or roll back together.
			// Errors are logged and reported as false.
			database.beginTransaction();

			final long now = System.currentTimeMillis();
			final double dist = new GeoDistance().routeLength(points);

			ContentValues cols = new ContentValues();
			// Writes the name from ri as well, so a renamed info is saved too. The contour is left
			// unchanged.
			cols.put("name", ri.getName());
			cols.put("points", points.size());
			cols.put("distance", dist);
			cols.put("time", now);
			StringBuilder sb = new StringBuilder("_id").append("=?");
			database.update("routes", cols, sb.toString(), whereClauseArgs);

			// delete old points
			sb.setLength(0);
			sb.append("route_id").append("=?");
			database.delete("routepoints", sb.toString(), whereClauseArgs);

			// insert the new points
			cols = new ContentValues();
			cols.put("route_id", ri.getId());
			for (GeoPoint p : points) {
				cols.put("lat", p.getLatitude());
				cols.put("lon", p.getLongitude());
				// The label is removed when absent because cols is reused; otherwise a previous
				// point's label would be copied onto this one.
				final String label = p.getStringAttribute("label");
				if (null != label) {
					cols.put("label", label);
				} else {
					cols.remove("label");
				}
				database.insert("routepoints", "route_id", cols);
			}

			database.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			Logger.logException(e);
			return false;
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Delete all route information from the DB.
	 *
	 * @param ids
	 */
	public final void deleteRoutes(long[] ids) {
		try {
			// deleteRoute opens a nested transaction. On Android, if any nested transaction ends
			// without success, the whole outer transaction rolls back at the final endTransaction,
			// even though deleteRoute catches its exception.
			database.beginTransaction();
			for (long id : ids) {
				deleteRoute(id);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Unregister the change listener.
	 *
	 * @param routeListener
	 * @return
	 */
	public boolean removeListener(ExportListener routeListener) {
		synchronized (listeners) {
			return listeners.remove(routeListener);
		}
	}

	/**
	 * Import a route from the given XML URI string.
	 *
	 * @param uri
	 * @param simplify
	 * @return the new routes ID or null, if even not one route was found.
	 * @throws IOException
	 */
	public long[] importRouteUri(final Uri uri, final String nameTail, final ParseOptions options, final boolean simplify)
			throws IOException {
		return importFromUri(uri, nameTail, new KmlImporter(), options, simplify);
	}

	/**
	 * Create a simple KMZ file for the route with the given ID in the given folder .
	 *
	 * @param routeId
	 * @param encoding  the wanted encoding for the export.
	 * @param targetDir The target directory
	 * @return the file for the route.
	 * @throws IOException
	 */
	public File exportKmz(final long routeId, final File targetDir, final String encoding)
			throws IOException {
		final RouteInfo ri = getRouteInfo(routeId);

		// get the content of the doc.kml
		final File docKmlFile = new File(targetDir, "doc.kml");
		final ArrayList<GeoPoint> points = getRoutePoints(routeId);
		final KmlWriter writer = new KmlWriter();
		writer.write(ri.getName(), points, docKmlFile);

		final File kmzFile = routeFile(ri, targetDir, ".kmz");
		ZipOutputStream zos = null;
		try {
			final FileOutputStream fos = new FileOutputStream(kmzFile);
			zos = new ZipOutputStream(fos);

			FileUtils.addToZip(zos, docKmlFile);

		} finally {
			if (null != zos)
				zos.close();

			docKmlFile.delete();
		}

		return kmzFile;
	}

	/**
	 * Get the points for the route with the given ID.
	 *
	 * @param routeId
	 * @return
	 */
	public ArrayList<GeoPoint> getRoutePoints(final long routeId) {
		// No sort order: points come back in the database's natural row order.
		final String selection = "route_id" + "=?";
		final String[] selectionArgs = {Long.toString(routeId)};
		final String sortOrder = null;
		return queryPoints(selection, selectionArgs, sortOrder);
	}

	/**
	 * Import a route from the given XML URI string.
	 *
	 * @param uri
	 * @param options
	 * @return the new routes ID or null, if even not one route was found.
	 * @throws IOException
	 */
	public long[] importRouteUriSimplified(final Uri uri, final String nameTail,
										   final ParseOptions options, final boolean simplify)
			throws IOException {
		return importFromUri(uri, nameTail, new GpxImporter(true), options, simplify);
	}

	/**
	 * Get a contour of the route with the given ID.
	 *
	 * @param routeId
	 * @return the contour or <code>null</code>, if there is none or on error.
	 */
	public ArrayList<GeoPoint> getContour(final long routeId) {
		final String selection = "route_id" + "=?";
		final String[] selectionArgs = {Long.toString(routeId)};
		final String sortOrder = null;
		return queryContour(selection, selectionArgs, sortOrder);
	}

	/**
	 * Get the {@link RouteInstruction}s for the given route (or track).
	 *
	 * @param routeId
	 * @return
	 */
	public ArrayList<RouteInstruction> getInstructions(final long routeId) {
		final String selection = "route_id" + "=?";
		final String[] selectionArgs = {Long.toString(routeId)};
		final String sortOrder = null;
		return queryInstructions(selection, selectionArgs, sortOrder);
	}

	/**
	 * Delete all route information from the DB.
	 *
	 * @param id
	 */
	public final void deleteRoute(final long id) {
		// Removes the route row, its points and its contour in one transaction. Errors are logged
		// and rolled back.
		try {
			database.beginTransaction();

			final String[] whereClauseArgs = new String[]{Long.toString(id)};
			// delete old points
			StringBuilder sb = new StringBuilder("route_id").append("=?");

			database.delete("routes", "_id" + "=?", whereClauseArgs);
			database.delete("routepoints", sb.toString(), whereClauseArgs);
			database.delete("routecontour", "route_id" + "=?", whereClauseArgs);

			database.setTransactionSuccessful();
		} catch (Exception e) {
			Logger.logException(e);
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * The sync JSON of a route: its row and its points, in the shape the sync server takes for
	 * waypoints ("type", "db_version", "inst_local_id", "items").
	 */
	public JSONObject getRouteJson(final long routeId) throws JSONException {
		return routesJson(routeId);
	}

	@Override
	public JSONObject toJSON(long... itemIDs) {
		try {
			return routesJson(itemIDs);
		} catch (JSONException e) {
			Logger.logException(e);
			return new JSONObject();
		}
	}

	private JSONObject routesJson(final long... routeIds) throws JSONException {
		final JSONObject json = new JSONObject();
		json.put("type", "route");
		json.put("db_version", 1);
		if (routeIds.length > 0)
			json.put("inst_local_id", routeIds[0]);
		final JSONArray items = new JSONArray();
		for (long routeId : routeIds) {
			final String[] args = {Long.toString(routeId)};
			try (Cursor c = database.query("routes", null, "_id=?", args, null, null, null)) {
				if (c.moveToFirst()) {
					final JSONObject item = new JSONObject();
					for (int i = 0; i < c.getColumnCount(); i++) {
						switch (c.getType(i)) {
							case Cursor.FIELD_TYPE_INTEGER: item.put(c.getColumnName(i), c.getLong(i)); break;
							case Cursor.FIELD_TYPE_FLOAT: item.put(c.getColumnName(i), c.getDouble(i)); break;
							case Cursor.FIELD_TYPE_STRING: item.put(c.getColumnName(i), c.getString(i)); break;
							default: item.put(c.getColumnName(i), JSONObject.NULL);
						}
					}
					final JSONArray points = new JSONArray();
					final ArrayList<GeoPoint> routePoints = getRoutePoints(routeId);
					if (null != routePoints) {
						for (GeoPoint gp : routePoints) {
							points.put(new JSONObject().put("lat", gp.getLatitude()).put("lon", gp.getLongitude())
									.put("alt", (double) gp.getAltitude()));
						}
					}
					item.put("points", points);
					items.put(item);
				}
			}
		}
		json.put("items", items);
		return json;
	}

	/**
	 * Writes one file per route into targetDir, as GPX, KML or KMZ; returns the first route's file,
	 * or null when nothing could be written.
	 */
	@Override
	public File exportFile(Context context, ExportShareHelper.ExportFormat format, File targetDir, String name, long[] ids) {
		File first = null;
		try {
			for (long id : ids) {
				final File f;
				if (format == ExportShareHelper.ExportFormat.KML) {
					f = exportKml(id, targetDir, "UTF-8");
				} else if (format == ExportShareHelper.ExportFormat.KMZ) {
					f = exportKmz(id, targetDir, "UTF-8");
				} else {
					f = exportGpx(id, targetDir, "UTF-8");
				}
				if (null == first)
					first = f;
			}
		} catch (IOException e) {
			Logger.logException(e);
		}
		return first;
	}

	/**
	 * Reads the routes of a GPX (rte), KML or KMZ file into the store, each named as in the file or else
	 * forceGroup; null for other formats or a file without one.
	 */
	@Override
	public long[] importWaypoints(Context ctx, ExportShareHelper.ExportFormat format, Uri uri, String forceGroup,
								  ParseOptions options, FileImportListener listener) throws IOException {
		final ExportShareHelper.ExportFormat fmt = format != null ? format : ExportShareHelper.INSTANCE.formatFromUri(ctx, uri);
		if (fmt == ExportShareHelper.ExportFormat.GPX) return importRouteUriSimplified(uri, forceGroup, options, false);
		if (fmt == ExportShareHelper.ExportFormat.KMZ) return importFromUri(uri, forceGroup, new KmzImporter(true), options, false);
		return fmt == ExportShareHelper.ExportFormat.KML ? importRouteUri(uri, forceGroup, options, false) : null;
	}

	@Override
	public SQLiteDatabase getDatabase() {
		return database;
	}

	/**
	 * Close the database and drop the shared instance; the next getInstance opens it again.
	 */
	public static synchronized void close() {
		if (null != instance) {
			if (instance.database.isOpen()) {
				instance.database.close();
			}
			instance = null;
		}
	}

	/**
	 * Opens "routes.db" with the tables and columns this class reads and writes.
	 */
	private static final class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context ctx) {
			super(ctx, "routes.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS routes (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT, "
					+ "activity TEXT, desc TEXT, icon INTEGER DEFAULT 0, distance REAL DEFAULT 0, points INTEGER DEFAULT 0, "
					+ "time INTEGER, rtime INTEGER DEFAULT 0, elev INTEGER DEFAULT 0, src INTEGER DEFAULT 0, "
					+ "imported INTEGER DEFAULT 0, vehicle TEXT, ascend REAL, descend REAL, "
					+ "itemType INTEGER DEFAULT 0, parentId INTEGER DEFAULT -1, global_id TEXT);");
			db.execSQL("CREATE TABLE IF NOT EXISTS routepoints (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
					+ "route_id INTEGER NOT NULL, lat REAL, lon REAL, alt REAL DEFAULT 0, label TEXT);");
			db.execSQL("CREATE TABLE IF NOT EXISTS routecontour (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
					+ "route_id INTEGER NOT NULL, lat REAL, lon REAL, alt REAL DEFAULT 0);");
			db.execSQL("CREATE TABLE IF NOT EXISTS instructions (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
					+ "route_id INTEGER NOT NULL, txt TEXT, distance REAL, rtime INTEGER, interval TEXT, sign INTEGER);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
	/**
	 * The stored route {@code routeId} with its points and instructions, or null for an unknown id.
	 */
	public Route load(final Context ctx, final long routeId) {
		final RouteInfo ri = getRouteInfo(routeId);
		if (null == ri) {
			return null;
		}
		final Route route = new Route(ri, getRoutePoints(routeId));
		final ArrayList<RouteInstruction> instructions = getInstructions(routeId);
		if (null != instructions) {
			route.instructions = instructions;
		}
		return route;
	}

	/**
	 * Store name and description of {@code ri}, and the points of the route being edited when it is
	 * this one (a new one, id -1, is inserted).
	 *
	 * @return whether the route was written, and its id
	 */
	public kotlin.Pair<Boolean, Long> save(final RouteInfo ri) {
		// The route edited on the map (named in the save dialog) brings its points.
		final Route edited = com.miberen.mapapp.WaypointRegistry.INSTANCE.getActiveRoute();
		if (null != edited && edited.getInfo().getId() == ri.getId()) {
			if (-1L == ri.getId()) {
				final long id = insertRoutePoints(ri, edited.points);
				return new kotlin.Pair<>(-1L != id, id);
			}
			if (!updateRoutePoints(ri, edited.points)) {
				return new kotlin.Pair<>(false, ri.getId());
			}
		}
		return new kotlin.Pair<>(updateRouteInfo(ri), ri.getId());
	}

	/**
	 * The route point with the database id {@code pointId}, or null if there is none.
	 */
	public GeoPoint getPoint(final long pointId) {
		try (Cursor cursor = database.query("routepoints", pointColumns, BaseColumns._ID + "=?",
				new String[]{Long.toString(pointId)}, null, null, null, "1")) {
			return null != cursor && cursor.moveToFirst() ? readPoint(cursor) : null;
		}
	}
}
