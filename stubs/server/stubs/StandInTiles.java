// Tile-server part of the stand-in server (StandInServer): answers every tile URL form the map
// layers build with a plain 256x256 PNG drawn from the tile's own coordinates (a colour from
// them and the numbers written on it), so neighbouring tiles differ:
// z/x/y and z/y/x paths ("/tile/" and WMTS REST paths are z/y/x), Bing quadkeys, x=&y=&z= queries,
// WMS GetMap (by its BBOX), WMTS GetTile (TileMatrix/TileRow/TileCol), and WMS/WMTS
// GetCapabilities documents that describe this stand-in. Paths ending in .pdf get a one-page PDF
// naming the file.
package stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Answers map-tile, WMS and WMTS requests with generated squares instead of map imagery. answer
 * tries the URL forms in a fixed order: PDF path, GetCapabilities, GetMap, WMTS query, x/y/z
 * query, three trailing numeric path segments, then a quadkey. It passes the coordinates to tile
 * or png, which fill one hue inside a grey border and write the coordinates in a small digit font.
 * A request that matches none of these forms gets null.
 */
final class StandInTiles {

    private static final Pattern QUADKEY = Pattern.compile("^[a-z]?([0-3]{1,23})(\\.[a-z]+)?$");

    static StandInServer.Response answer(StandInServer.Request r) throws Exception {
        String request = r.param("REQUEST");
        String path = r.path;
        if (path.toLowerCase(Locale.ROOT).endsWith(".pdf")) return pdf(path.substring(path.lastIndexOf('/') + 1));
        if ("GetCapabilities".equalsIgnoreCase(request)) {
            return "WMTS".equalsIgnoreCase(r.param("SERVICE")) || path.toLowerCase(Locale.ROOT).contains("wmts")
                    ? wmtsCapabilities(r) : wmsCapabilities(r);
        }
        if ("GetMap".equalsIgnoreCase(request) && r.param("BBOX") != null) {
            String[] b = r.param("BBOX").split(",");
            int w = intOr(r.param("WIDTH"), 256);
            int h = intOr(r.param("HEIGHT"), 256);
            String label = b[0] + "," + b[1];
            // A WMS server renders the named LAYERS in the requested SRS and FORMAT, but here
            // those parameters are ignored and the answer is always a PNG. Its colour comes from
            // the hash of the four BBOX strings joined together.
            return png(w, h, (b[0] + b[1] + b[2] + b[3]).hashCode(), label, b[2] + "," + b[3]);
        }
        if (r.param("TILEMATRIX") != null && r.param("TILEROW") != null && r.param("TILECOL") != null) {
            String m = r.param("TILEMATRIX");
            // A WMTS server also chooses the tile by LAYER, STYLE and TILEMATRIXSET, but these are
            // ignored here. The zoom is the text after the last colon of TILEMATRIX, so
            // "EPSG:3857:5" gives zoom 5, and text that does not parse gives 0.
            return tile(r, intOr(m.substring(m.lastIndexOf(':') + 1), 0), intOr(r.param("TILECOL"), 0), intOr(r.param("TILEROW"), 0));
        }
        if (r.param("x") != null && r.param("y") != null && (r.param("z") != null || r.param("zoom") != null)) {
            int z = intOr(r.param("z") != null ? r.param("z") : r.param("zoom"), 0);
            return tile(r, z, intOr(r.param("x"), 0), intOr(r.param("y"), 0));
        }
        String[] seg = path.split("/");
        List<Integer> nums = new ArrayList<>();
        for (int i = seg.length - 1; i >= 0 && nums.size() < 3; i--) {
            String s = seg[i].replaceFirst("\\.[A-Za-z]+$", "").replaceFirst("@2x$", "");
            if (!s.matches("-?\\d{1,9}")) break;
            nums.add(0, Integer.parseInt(s));
        }
        if (nums.size() == 3) {
            String lower = path.toLowerCase(Locale.ROOT);
            boolean zyx = lower.contains("/tile/") || lower.contains("/wmts/");
            return zyx ? tile(r, nums.get(0), nums.get(2), nums.get(1)) : tile(r, nums.get(0), nums.get(1), nums.get(2));
        }
        String quadkey = r.param("quadkey");
        if (quadkey == null && seg.length > 0) {
            Matcher m = QUADKEY.matcher(seg[seg.length - 1]);
            if (m.matches()) quadkey = m.group(1);
        }
        if (quadkey != null && quadkey.matches("[0-3]{1,23}")) {
            int x = 0;
            int y = 0;
            int z = quadkey.length();
            for (int i = 0; i < z; i++) {
                int d = quadkey.charAt(i) - '0';
                int bit = 1 << (z - 1 - i);
                if ((d & 1) != 0) x |= bit;
                if ((d & 2) != 0) y |= bit;
            }
            return tile(r, z, x, y);
        }
        return null;
    }

    private static int intOr(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    // the hue also follows the layer: its server's domain (a load-sharing a/b/c aside) and path
    // without the numbers, so an overlay shows over its base layer
    static StandInServer.Response tile(StandInServer.Request r, int z, int x, int y) throws Exception {
        int server = (r.host == null ? "" : r.host.substring(r.host.indexOf('.') + 1) + r.path.replaceAll("[0-9]", "")).hashCode() % 180;
        return png(256, 256, z * 7919 + x * 31 + y * 17 + server, z + "/" + x, "/" + y);
    }

    private static StandInServer.Response png(int w, int h, int seed, String line1, String line2) throws Exception {
        w = Math.max(1, Math.min(w, 2048));
        h = Math.max(1, Math.min(h, 2048));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = java.awt.Color.HSBtoRGB((Math.floorMod(seed, 360)) / 360f, 0.35f, 0.95f) & 0xffffff;
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                boolean edge = px == 0 || py == 0 || px == w - 1 || py == h - 1;
                img.setRGB(px, py, edge ? 0x606060 : rgb);
            }
        }
        int scale = Math.max(1, Math.min(w, h) / 64);
        drawText(img, line1, 8, 8, scale);
        drawText(img, line2, 8, 8 + 7 * scale, scale);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new StandInServer.Response(200, "image/png", out.toByteArray());
    }

    // 3x5 glyphs, one row of three bits per digit of the number, for the characters the labels use.
    private static final String GLYPHS = "0123456789/-.,";
    private static final int[][] FONT = {
            {7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, {5, 5, 7, 1, 1},
            {7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 1, 1, 1}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7},
            {1, 1, 2, 4, 4}, {0, 0, 7, 0, 0}, {0, 0, 0, 0, 2}, {0, 0, 0, 2, 4}};

    private static void drawText(BufferedImage img, String text, int x0, int y0, int scale) {
        int x = x0;
        for (char c : text.toCharArray()) {
            int g = GLYPHS.indexOf(c);
            if (g >= 0) {
                for (int row = 0; row < 5; row++) {
                    for (int col = 0; col < 3; col++) {
                        if ((FONT[g][row] & (4 >> col)) != 0) {
                            fill(img, x + col * scale, y0 + row * scale, scale);
                        }
                    }
                }
            }
            x += 4 * scale;
        }
    }

    private static void fill(BufferedImage img, int x, int y, int size) {
        for (int py = y; py < y + size && py < img.getHeight(); py++) {
            for (int px = x; px < x + size && px < img.getWidth(); px++) {
                img.setRGB(px, py, 0x101010);
            }
        }
    }

    private static StandInServer.Response wmtsCapabilities(StandInServer.Request r) {
        String base = r.scheme + "://" + r.host + r.path;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<Capabilities xmlns=\"http://www.opengis.net/wmts/1.0\" xmlns:ows=\"http://www.opengis.net/ows/1.1\"")
                .append(" xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"1.0.0\">\n")
                .append("<ows:OperationsMetadata><ows:Operation name=\"GetTile\"><ows:DCP><ows:HTTP>")
                .append("<ows:Get xlink:href=\"").append(base).append("?\"><ows:Constraint name=\"GetEncoding\">")
                .append("<ows:AllowedValues><ows:Value>KVP</ows:Value></ows:AllowedValues></ows:Constraint></ows:Get>")
                .append("</ows:HTTP></ows:DCP></ows:Operation></ows:OperationsMetadata>\n")
                .append("<Contents>\n<Layer><ows:Title>Stand-in layer</ows:Title><ows:Identifier>standin</ows:Identifier>")
                .append("<ows:WGS84BoundingBox><ows:LowerCorner>-180 -85.05</ows:LowerCorner><ows:UpperCorner>180 85.05</ows:UpperCorner></ows:WGS84BoundingBox>")
                .append("<Style isDefault=\"true\"><ows:Identifier>default</ows:Identifier></Style><Format>image/png</Format>")
                .append("<TileMatrixSetLink><TileMatrixSet>GoogleMapsCompatible</TileMatrixSet></TileMatrixSetLink>")
                .append("<ResourceURL format=\"image/png\" resourceType=\"tile\" template=\"")
                .append(r.scheme).append("://").append(r.host).append("/wmts/standin/default/{TileMatrixSet}/{TileMatrix}/{TileRow}/{TileCol}.png\"/>")
                .append("</Layer>\n<TileMatrixSet><ows:Identifier>GoogleMapsCompatible</ows:Identifier>")
                .append("<ows:SupportedCRS>urn:ogc:def:crs:EPSG::3857</ows:SupportedCRS>\n");
        double scale = 559082264.0287178;
        // Whatever the request asks, the advertised set is fixed at zoom levels 0 to 18, with the
        // scale denominator halved at each level. A real WMTS service lists its own layers and
        // matrix sets.
        for (int z = 0; z <= 18; z++) {
            sb.append("<TileMatrix><ows:Identifier>").append(z).append("</ows:Identifier><ScaleDenominator>")
                    .append(String.format(Locale.ROOT, "%.10f", scale)).append("</ScaleDenominator>")
                    .append("<TopLeftCorner>-20037508.3427892 20037508.3427892</TopLeftCorner>")
                    .append("<TileWidth>256</TileWidth><TileHeight>256</TileHeight><MatrixWidth>").append(1 << z)
                    .append("</MatrixWidth><MatrixHeight>").append(1 << z).append("</MatrixHeight></TileMatrix>\n");
            scale /= 2;
        }
        sb.append("</TileMatrixSet>\n</Contents>\n</Capabilities>\n");
        return StandInServer.Response.text(200, "application/xml; charset=utf-8", sb.toString());
    }

    /**
     * A WMS server lists its real layers, but this document always advertises a single layer named
     * "0" with fixed bounds. Its GetMap address points back at the request's own URL.
     */
    private static StandInServer.Response wmsCapabilities(StandInServer.Request r) {
        String base = r.scheme + "://" + r.host + r.path + "?";
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE WMT_MS_Capabilities SYSTEM \"http://schemas.opengis.net/wms/1.1.1/WMS_MS_Capabilities.dtd\">\n"
                + "<WMT_MS_Capabilities version=\"1.1.1\"><Service><Name>OGC:WMS</Name><Title>Stand-in WMS</Title></Service>"
                + "<Capability><Request><GetMap><Format>image/png</Format><DCPType><HTTP><Get>"
                + "<OnlineResource xmlns:xlink=\"http://www.w3.org/1999/xlink\" xlink:href=\"" + base.replace("&", "&amp;") + "\"/>"
                + "</Get></HTTP></DCPType></GetMap></Request>"
                + "<Layer><Title>Stand-in WMS</Title><SRS>EPSG:3857</SRS><SRS>EPSG:4326</SRS>"
                + "<LatLonBoundingBox minx=\"-180\" miny=\"-85\" maxx=\"180\" maxy=\"85\"/>"
                + "<Layer queryable=\"0\"><Name>0</Name><Title>Stand-in layer</Title></Layer></Layer>"
                + "</Capability></WMT_MS_Capabilities>\n";
        return StandInServer.Response.text(200, "application/xml; charset=utf-8", xml);
    }

    /** A one-page PDF whose page shows the file name. */
    private static StandInServer.Response pdf(String name) {
        String text = name.replaceAll("[()\\\\]", "_");
        String stream = "BT /F1 14 Tf 72 720 Td (" + text + ") Tj ET";
        String[] objs = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            offsets[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) sb.append(String.format(Locale.ROOT, "%010d 00000 n \n", off));
        sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return new StandInServer.Response(200, "application/pdf", sb.toString().getBytes(StandardCharsets.ISO_8859_1));
    }
}
