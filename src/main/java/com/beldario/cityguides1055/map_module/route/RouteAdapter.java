/*
 * Binds each day row to a route_item view showing its name, its number of points, its total
 * distance in km and estimated car and foot times. For every row it queries RoutePointsDb for the
 * points whose map_id equals the day id and sums their distances. It then formats the sum in km,
 * and setCarAndFootTime parses that text back to compute the times. The time TextViews are fields
 * reassigned on each getView, so setCarAndFootTime writes into the row bound most recently.
 */
package com.beldario.cityguides1055.map_module.route;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.database.RoutePointsDb;

import java.text.DecimalFormat;
import java.util.HashMap;

public class RouteAdapter extends BaseAdapter {

    /**
     * Rows keyed by position; getCount is its size, and getView reads the row at the same
     * position.
     */
    SparseArray<HashMap<String, String>> data;
    Context context;

    TextView nameTv;
    TextView pointsCounterTv;
    TextView distanceTv;

    TextView carTimeTv;
    TextView footTimeTv;

    public RouteAdapter(Context context, SparseArray<HashMap<String, String>> data){
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Every position returns a null item and id 0; RouteActivity reads rows from its own
        // routes array instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = convertView;

        // A recycled convertView is reused; otherwise a new view is inflated without being
        // attached to parent.
        if (view == null) {
            view = inflater.inflate(R.layout.route_item, parent, false);
        }

        HashMap<String, String> routeMap = data.get(position);

        if (routeMap != null) {
            nameTv = (TextView) view.findViewById(R.id.route_item_name);
            nameTv.setText(routeMap.get("name"));

            carTimeTv = (TextView) view.findViewById(R.id.route_item_car_time);
            footTimeTv = (TextView) view.findViewById(R.id.route_item_foot_time);

            // Each bound row opens the database and runs its own query.
            RoutePointsDb routePointsDb = new RoutePointsDb(context);
            if (routePointsDb.isOpen()) {
                SparseArray<HashMap<String, String>> points = routePointsDb.select(new String[] {"id", "distance"}, "map_id=?", new String[] {routeMap.get("id")});
                routePointsDb.close();

                pointsCounterTv = (TextView) view.findViewById(R.id.route_item_points_counter);

                if (points != null) {
                    pointsCounterTv = (TextView) view.findViewById(R.id.route_item_points_counter);
                    pointsCounterTv.setText(""+points.size());

                    Double distance = 0.0;

                    // Sums the point distances, skipping those that cannot be parsed
                    for (int j=0; j<points.size(); j++){
                        HashMap<String, String> point = points.get(j);
                        try {
                            Double itemDistance = Double.parseDouble(point.get("distance"));
                            distance = distance + itemDistance;
                        }
                        catch (Exception e){
                            continue;
                        }
                    }

                    distanceTv = (TextView) view.findViewById(R.id.route_item_distance);
                    DecimalFormat df = new DecimalFormat("#.##");
                    // The sum is treated as meters and shown as km with at most two decimals, for
                    // example 1234 + 2000 = 3234 gives "3.23". The decimal separator follows the
                    // default locale.
                    String distanceText = df.format(distance/1000);

                    // The times are computed from this rounded text, not from the raw sum.
                    setCarAndFootTime(distanceText);

                    distanceTv.setText(distanceText+" km");
                }
                else {
                    // When the query returns null, the count shows 0 and the distance and time
                    // views keep whatever text they already had.
                    pointsCounterTv.setText("0");
                }
            }
            else {
                routePointsDb.close();
            }
        }

        return view;
    }

    private void setCarAndFootTime(String distanceString){

        Double distance = 0.0;
        try{
            // The decimal comma that DecimalFormat uses in some locales is turned into a dot
            // before parsing; if parsing fails, distance stays 0.
            distance = Double.parseDouble(distanceString.replace(",", "."));
        }
        catch (Exception e){}

        String carTime;
        String footTime;
        // A zero distance shows "-:--" for both times.
        if (distance != 0.0) {
            Double carMinutes = distance/40 * 60;        // travel time in minutes at 40 km/h
            Double footMinutes = distance/5 *60;         // travel time in minutes at 5 km/h

            // For 12 km, car time is 12/40*60 = 18 minutes, shown as "0:18", and foot time is
            // 12/5*60 = 144 minutes, shown as "2:24".
            carTime = String.format("%d:%02d", (int)(carMinutes/60), (int)(carMinutes%60));
            footTime = String.format("%d:%02d", (int)(footMinutes/60), (int)(footMinutes%60));
        }

        else {
            carTime = "-:--";
            footTime = "-:--";
        }

        if (carTimeTv != null){
            carTimeTv.setText(carTime);
        }
        if (footTimeTv != null){
            footTimeTv.setText(footTime);
        }

    }
}
