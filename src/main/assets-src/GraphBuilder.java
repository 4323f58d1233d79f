// Builds and checks the GraphHopper 0.3 graphs of offlineMap1055-v2.zip; run by build.sh.
//   build  <city.osm> <graph folder> <CAR|FOOT>   one encoder per graph: the app sets CH
//          "fastest" and no vehicle, so GraphHopper 0.3 needs a single encoder (getSingle()).
//   verify <mobotex folder> <map name> <fromLat> <fromLon> <toLat> <toLon>
//          loads both graphs the way MapOsmForgeFragment and CalcRouteService do, routes between
//          the two points, and opens <name>-gh/<name>.map with mapsforge 0.6.0.
import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.routing.util.EncodingManager;
import com.graphhopper.util.CmdArgs;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.datastore.MapReadResult;
import org.mapsforge.map.reader.MapFile;

import java.io.File;

public class GraphBuilder {

    public static void main(String[] args) {
        if (args[0].equals("build")) {
            // 4 KB data segments instead of 1 MB keep the unpacked graph files small.
            GraphHopper hopper = new GraphHopper()
                    .init(CmdArgs.read(new String[]{"graph.location=" + args[2], "graph.dataaccess.segmentSize=4096"}))
                    .forDesktop()
                    .setOSMFile(args[1])
                    .setGraphHopperLocation(args[2])
                    .setEncodingManager(new EncodingManager(args[3]))
                    .setCHShortcuts("fastest");
            hopper.importOrLoad();
            System.out.println(args[3] + " graph: " + hopper.getGraph().getNodes() + " nodes, "
                    + hopper.getGraph().getAllEdges().getMaxId() + " edges");
            hopper.close();
        } else {
            File mobotex = new File(args[1]);
            String name = args[2];
            double[] p = new double[4];
            for (int i = 0; i < 4; i++) p[i] = Double.parseDouble(args[3 + i]);
            // car: <mobotex>/<name>, foot: <mobotex>/<name>-gh/<name> (load() adds "-gh")
            route("car", new File(mobotex, name), p);
            route("foot", new File(new File(mobotex, name + "-gh/"), name), p);

            MapFile mapFile = new MapFile(new File(mobotex, name + "-gh/" + name + ".map"));
            BoundingBox box = mapFile.boundingBox();
            byte zoom = 15;
            double lat = (box.minLatitude + box.maxLatitude) / 2, lon = (box.minLongitude + box.maxLongitude) / 2;
            Tile tile = new Tile(MercatorProjection.longitudeToTileX(lon, zoom),
                    MercatorProjection.latitudeToTileY(lat, zoom), zoom, 256);
            MapReadResult result = mapFile.readMapData(tile);
            System.out.println("map " + name + ".map: bbox " + box + ", tile " + tile + ": "
                    + result.ways.size() + " ways, " + result.pointOfInterests.size() + " pois");
            mapFile.close();
            if (result.ways.isEmpty()) throw new IllegalStateException("no ways in the map file");
        }
    }

    static void route(String vehicle, File path, double[] p) {
        GraphHopper hopp = new GraphHopper().forMobile();
        hopp.setCHShortcuts("fastest");
        if (!hopp.load(path.getAbsolutePath()))
            throw new IllegalStateException("no " + vehicle + " graph at " + path);
        GHRequest req = new GHRequest(p[0], p[1], p[2], p[3])
                .setAlgorithm("dijkstrabi")
                .putHint("instructions", false).putHint("douglas.minprecision", 1);
        GHResponse resp = hopp.route(req);
        String encoder = hopp.getEncodingManager().toString();
        if (!resp.isFound() || !encoder.equalsIgnoreCase(vehicle))
            throw new IllegalStateException(vehicle + " route failed (" + encoder + "): " + resp);
        System.out.println(vehicle + " graph " + hopp.getGraphHopperLocation() + " [" + encoder + ", "
                + hopp.getGraph().getNodes() + " nodes]: route " + Math.round(resp.getDistance()) + " m, "
                + resp.getPoints().getSize() + " points");
        hopp.close();
    }
}
