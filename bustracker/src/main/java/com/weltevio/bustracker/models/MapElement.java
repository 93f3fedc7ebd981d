/*
 * Describes one map item, either a stop marker (kind 0) or an area outline from an encoded
 * polyline (kind 1), which draw adds to a GoogleMap. initIcons must run first to build the static
 * circle icons and line width that all elements share. draw stores the MarkerOptions or
 * PolylineOptions it built, and the bounds helpers read only those, so bounds cover drawn elements
 * only. Parcelling carries the source fields but not the built options, so a restored element must
 * be drawn again before it counts toward bounds.
 */
package com.weltevio.bustracker.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.weltevio.bustracker.util.CommonUtils;

import java.util.ArrayList;

public class MapElement implements Parcelable{
    private static BitmapDescriptor redIcon;
    private static BitmapDescriptor cyanIcon;
    private static BitmapDescriptor whiteIcon;

    private static int lineWidth = 0;

    /**
     * Elements not yet drawn are skipped. LatLngBounds.Builder.build throws IllegalStateException
     * when no point was included, so a list with no drawn element fails.
     */
    public static LatLngBounds boundsOf(ArrayList<MapElement> elements){
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        for (MapElement element : elements){
            if(element.markerOptions != null){
                bounds.include(element.markerOptions.getPosition());
            } else if(element.polylineOptions != null){
                for (LatLng ll : element.polylineOptions.getPoints()){
                    bounds.include(ll);
                }
            }
        }
        return bounds.build();
    }

    /**
     * Follows the same rules as boundsOf for a single element and throws when that element has not
     * been drawn.
     */
    public static LatLngBounds boundsOfOne(MapElement element){
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        if(element.markerOptions != null){
            bounds.include(element.markerOptions.getPosition());
        } else if(element.polylineOptions != null){
            for (LatLng ll : element.polylineOptions.getPoints()){
                bounds.include(ll);
            }
        }
        return bounds.build();
    }

    /**
     * Line width is recomputed on every call, but each icon is built only once per process, so
     * later calls keep the first icons.
     */
    public static void initIcons(Context context){
        lineWidth = CommonUtils.dpToPx(context.getResources(), 12);
        if(redIcon == null) {
            redIcon = createIcon(context, 24, Color.RED);
        }
        if(cyanIcon == null){
            cyanIcon = createIcon(context, 24, Color.CYAN);
        }
        if(whiteIcon == null){
            whiteIcon = createIcon(context, 20, Color.WHITE);
        }
    }

    /**
     * radiusInDp sets the bitmap's side length, and the circle radius is half of it minus the
     * stroke width. Example at 2 px per dp: 24 dp gives a 48 px square, center 24, stroke 8 and
     * circle radius 16. The black FILL_AND_STROKE pass reaches 20 px, so the colored fill drawn
     * over it leaves a 4 px black ring.
     */
    private static BitmapDescriptor createIcon(Context context, int radiusInDp, int color){
        int radius = CommonUtils.dpToPx(context.getResources(), radiusInDp);
        int strokeWidth = CommonUtils.dpToPx(context.getResources(), 4);

        Bitmap bitmap = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);
        int center = radius / 2;
        radius = center - strokeWidth;
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawCircle(center, center, radius, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(center, center, radius, paint);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public static final Creator<MapElement> CREATOR = new Creator<MapElement>() {
        @Override
        public MapElement createFromParcel(Parcel in) {
            return new MapElement(in);
        }

        @Override
        public MapElement[] newArray(int size) {
            return new MapElement[size];
        }
    };

    public int kind = -1;
    public String name = "";
    public int iconType = -1;
    public double longitude = 0;
    public double latitude = 0;
    public int lineColor;
    public String encodedPath = "";

    public MarkerOptions markerOptions = null;
    public PolylineOptions polylineOptions = null;

    /**
     * Reads in writeToParcel's order, and markerOptions and polylineOptions stay null.
     */
    protected MapElement(Parcel in) {
        this.kind = in.readInt();
        this.name = in.readString();
        this.iconType = in.readInt();
        this.longitude = in.readDouble();
        this.latitude = in.readDouble();
        this.lineColor = in.readInt();
        this.encodedPath = in.readString();
    }

    /**
     * The direction picks the icon: 0 red, 1 cyan, 2 white. Other values keep the Maps default
     * marker.
     */
    public MapElement(String stopName, int direction, double longitude, double latitude){
        this.kind = 0; // marker
        this.name = stopName;
        this.iconType = direction;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public MapElement(String areaName, int lineColor, String polyline){
        this.kind = 1; // polyline
        this.name = areaName;
        this.lineColor = lineColor;
        this.encodedPath = polyline;
    }

    /**
     * Any kind other than 0 or 1, such as the default -1, draws nothing.
     */
    public void draw(GoogleMap map){
        switch (kind){
            case 0:
                drawMarker(map);
                break;
            case 1:
                drawPolyline(map);
                break;
            default:
                break;
        }
    }

    /**
     * Replaces markerOptions on every draw; the 0.5 anchors center the circle icon on the stop's
     * position.
     */
    private void drawMarker(GoogleMap map){
        markerOptions = new MarkerOptions().position(new LatLng(latitude, longitude));
        switch (iconType){
            case 0:
                markerOptions.icon(redIcon).anchor(0.5f, 0.5f);
                break;
            case 1:
                markerOptions.icon(cyanIcon).anchor(0.5f,0.5f);
                break;
            case 2:
                markerOptions.icon(whiteIcon).anchor(0.5f,0.5f);
                break;
        }
        map.addMarker(markerOptions);
    }

    /**
     * Uses the static lineWidth, which stays 0 until initIcons has run.
     */
    private void drawPolyline(GoogleMap map){
        polylineOptions = new PolylineOptions().addAll(PolyUtil.decode(encodedPath)).width((float) lineWidth).zIndex(0.0f).color(lineColor);
        map.addPolyline(polylineOptions);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.kind);
        dest.writeString(this.name);
        dest.writeInt(this.iconType);
        dest.writeDouble(this.longitude);
        dest.writeDouble(this.latitude);
        dest.writeInt(this.lineColor);
        dest.writeString(this.encodedPath);
    }
}
