/*
 * Fetches a short forecast for a location as an XML document from a web service and turns it into
 * a read-only snapshot. getFromWebService is the only way to get an instance: it builds a query
 * covering the next six hours, parses the reply with DOM, and fills each group of fields from one
 * kind of element, taking the first three values as the current, 3-hour and 6-hour readings. Cloud
 * cover and wind degrees become display text through threshold tables. Any failure anywhere in
 * that path gives null rather than a partly filled object. The getters just return the stored
 * values, and the wind descriptions join speed, the mph string and a compass point.
 */
package com.jalbelia.deerdiary.types;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.jalbelia.deerdiary.R;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WeatherInfo {
  
  private static final String TAG = "WeatherInfo";
  
  /**
   * Lower bounds of cloud amount, checked by convertCondition from CLOUDY downward with the first
   * match winning; for example 60 is below 88 but at least 51, so it reads as mostly cloudy, and
   * anything under 6 reads as sunny.
   */
  private static final int CLOUDY = 88;
  private static final int MOSTLY_CLOUDY = 51;
  private static final int PARTLY_SUNNY = 26;
  private static final int MOSTLY_SUNNY = 6;
  
  /**
   * Lower bounds in degrees for each compass point, checked by convertWindDirection from DIR_N
   * downward; for example 200 is at least 156 but under 206, so it gives "S".
   */
  private static final int DIR_NE = 26;
  private static final int DIR_E = 66;
  private static final int DIR_SE = 116;
  private static final int DIR_S = 156;
  private static final int DIR_SW = 206;
  private static final int DIR_W = 246;
  private static final int DIR_NW = 296;
  private static final int DIR_N = 336;
  
  /**
   * These defaults stay in place when the reply has no matching element, for example when no
   * humidity element has type "relative".
   */
  private double latitude = 0;
  private double longitude = 0;
  private int highTemp = 0;
  private int lowTemp = 0;
  private int precipitation = 0;
  private int humidity = 0;
  private int humidityIn3Hours = 0;
  private int humidityIn6Hours = 0;
  private int dewPoint = 0;
  private int dewPointIn3Hours = 0;
  private int dewPointIn6Hours = 0;
  private int temp = 0;
  private int tempIn3Hours = 0;
  private int tempIn6Hours = 0;
  private int wind = 0;
  private int windIn3Hours = 0;
  private int windIn6Hours = 0;
  private String windDirection = "";
  private String windDirectionIn3Hours = "";
  private String windDirectionIn6Hours = "";
  private String condition = "";
  private String conditionIn3Hours = "";
  private String conditionIn6Hours = "";
  private String conditionImageUrl = "";
  private String conditionImageUrlIn3Hours = "";
  private String conditionImageUrlIn6Hours = "";
  
  /**
   * Private, so every instance comes from getFromWebService, which fills the fields before
   * returning it.
   */
  private WeatherInfo() {
    
  }
  
  public double getLatitude() {
    return this.latitude;
  }

  public double getLongitude() {
    return this.longitude;
  }
  
  public String getCondition() {
    return this.condition;
  }

  public String getConditionIn3Hours() {
    return conditionIn3Hours;
  }
  
  public String getConditionIn6Hours() {
    return conditionIn6Hours;
  }
  
  public String getConditionImageUrl() {
    return this.conditionImageUrl;
  }

  public String getConditionImageUrlIn3Hours() {
    return conditionImageUrlIn3Hours;
  }
  
  public String getConditionImageUrlIn6Hours() {
    return conditionImageUrlIn6Hours;
  }
  
  /**
   * For example, wind 12 and direction "SW" give "12 <mph string> SW", where the middle part comes
   * from resources.
   */
  public String getWindDescription(Context context) {
    return Integer.toString(this.wind) + " " + context.getString(R.string.mph) + " " + this.windDirection;
  }
  
  public String getWindDescriptionIn3Hours(Context context) {
    return Integer.toString(this.windIn3Hours) + " " + context.getString(R.string.mph) + " " + this.windDirectionIn3Hours;
  }
  
  public String getWindDescriptionIn6Hours(Context context) {
    return Integer.toString(this.windIn6Hours) + " " + context.getString(R.string.mph) + " " + this.windDirectionIn6Hours;
  }

  public String getWindDirection() {
    return windDirection;
  }
  
  public String getWindDirectionIn3Hours() {
    return windDirectionIn3Hours;
  }

  public String getWindDirectionIn6Hours() {
    return windDirectionIn6Hours;
  }

  public int getWind() {
    return wind;
  }
  
  public int getWindIn3Hours() {
    return windIn3Hours;
  }
  
  public int getWindIn6Hours() {
    return windIn6Hours;
  }
  
  public int getDewPoint() {
    return dewPoint;
  }
  
  public int getDewPointIn3Hours() {
    return dewPointIn3Hours;
  }
  
  public int getDewPointIn6Hours() {
    return dewPointIn6Hours;
  }
  
  public int getHumidity() {
    return humidity;
  }
  
  public int getHumidityIn3Hours() {
    return humidityIn3Hours;
  }
  
  public int getHumidityIn6Hours() {
    return humidityIn6Hours;
  }
  
  public int getTemp() {
    return temp;
  }
  
  public int getTempIn3Hours() {
    return tempIn3Hours;
  }
  
  public int getTempIn6Hours() {
    return tempIn6Hours;
  }
  
  public int getHighTemp() {
    return highTemp;
  }
  
  public int getLowTemp() {
    return lowTemp;
  }
  
  public int getPrecipitation() {
    return precipitation;
  }
  
  /**
   * Runs the network request and the parse on the caller's thread and blocks until both finish. It
   * returns null on any exception, including a null location, a missing element attribute, fewer
   * than three values where three are read, or non-integer text.
   */
  public static WeatherInfo getFromWebService(Context context, Location location) {
    WeatherInfo info = null;
    
    try {
      URI uri;
      // The space in the formatted text is replaced with 'T' so each time reads as date, then 'T',
      // then hours and minutes, in the device's default time zone and with no seconds.
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
      Calendar cal = Calendar.getInstance();
      String query = "whichClient=NDFDgen&product=time-series&maxt=maxt&mint=mint&temp=temp&dew=dew&pop12=pop12&rh=rh&wspd=wspd&wdir=wdir&sky=sky&icons=icons";
      query += "&startTime=" + formatter.format(cal.getTime()).replace(' ',  'T');
      // Moving the calendar forward makes the end of the window exactly six hours after the start.
      cal.add(Calendar.HOUR, 6);
      query += "&endTime=" + formatter.format(cal.getTime()).replace(' ', 'T');
      query += "&lat=" + Double.toString(location.getLatitude());
      query += "&lon=" + Double.toString(location.getLongitude());
      
      // The five-argument URI constructor takes scheme, authority, path, query and fragment and
      // quotes characters that are not allowed in each part; all three fixed parts come from
      // string resources.
      uri = new URI(
          context.getString(R.string.weather_uri_type), 
          context.getString(R.string.weather_uri_root), 
          context.getString(R.string.weather_uri), 
          query, 
          null);
      Log.i(TAG, uri.toASCIIString());
      DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      // Parsing from a URI string makes the parser fetch the document itself.
      Document doc = db.parse(uri.toASCIIString());
      // The object is only created after the parse succeeds, and the catch below resets it to
      // null, so a half-filled result is never returned.
      info = new WeatherInfo();
      info.latitude = location.getLatitude();
      info.longitude = location.getLongitude();
      
      // Temperature
      NodeList nList = doc.getElementsByTagName("temperature");
      // Every matching element is visited, so if two elements share a type, the later one
      // overwrites the earlier. A missing "type" attribute makes getNamedItem return null and ends
      // the whole call with null.
      for (int i = 0; i < nList.getLength(); i++) {
        Node nNode = nList.item(i);
        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
          Element e = (Element)nNode;
          String type = e.getAttributes().getNamedItem("type").getTextContent();
          if (type.equalsIgnoreCase("hourly")) {
            // The hourly series must hold at least three values; fewer throw an index error, which
            // the catch turns into a null result.
            ArrayList<Integer> temps = getValuesAsInt(nNode.getChildNodes());
            info.temp = temps.get(0);
            info.tempIn3Hours = temps.get(1);
            info.tempIn6Hours = temps.get(2);
          } else if (type.equalsIgnoreCase("maximum")) {
            // Only the first maximum and minimum value is used.
            ArrayList<Integer> temp = getValuesAsInt(nNode.getChildNodes());
            info.highTemp = temp.get(0);
          } else if (type.equalsIgnoreCase("minimum")) {
            ArrayList<Integer> temp = getValuesAsInt(nNode.getChildNodes());
            info.lowTemp = temp.get(0);
          } else if (type.equalsIgnoreCase("dew point")) {
            ArrayList<Integer> temps = getValuesAsInt(nNode.getChildNodes());
            info.dewPoint = temps.get(0);
            info.dewPointIn3Hours = temps.get(1);
            info.dewPointIn6Hours = temps.get(2);
          }
        }
      }
        
      // Probability of precipitation
      nList = doc.getElementsByTagName("probability-of-precipitation");
      // The first value of each element is taken, so with several elements the last one wins.
      for (int i = 0; i < nList.getLength(); i++) {
        Node nNode = nList.item(i);
        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
          ArrayList<Integer> precips = getValuesAsInt(nNode.getChildNodes());
          info.precipitation = precips.get(0);
        }
      }
      
      // Wind Speed
      nList = doc.getElementsByTagName("wind-speed");
      for (int i = 0; i < nList.getLength(); i++) {
        Node nNode = nList.item(i);
        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
          Element e = (Element)nNode;
          String type = e.getAttributes().getNamedItem("type").getTextContent();
          if (type.equalsIgnoreCase("sustained")) {
            ArrayList<Integer> wind = getValuesAsInt(nNode.getChildNodes());
            info.wind = wind.get(0);
            info.windIn3Hours = wind.get(1);
            info.windIn6Hours = wind.get(2);
          }
        }
      }
      
      // Direction
      nList = doc.getElementsByTagName("direction");
      for (int i = 0; i < nList.getLength(); i++) {
        Node nNode = nList.item(i);
        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
          Element e = (Element)nNode;
          String type = e.getAttributes().getNamedItem("type").getTextContent();
          if (type.equalsIgnoreCase("wind")) {
            // Raw degrees become compass letters here, for example 200, 40 and 350 give "S", "NE"
            // and "N".
            ArrayList<Integer> dir = WeatherInfo.getValuesAsInt(nNode.getChildNodes());
            info.windDirection = WeatherInfo.convertWindDirection(dir.get(0));
            info.windDirectionIn3Hours = WeatherInfo.convertWindDirection(dir.get(1));
            info.windDirectionIn6Hours = WeatherInfo.convertWindDirection(dir.get(2));
          }
        }
      }
      
      // Cloud Amount
      nList = doc.getElementsByTagName("cloud-amount");
      for (int i = 0; i < nList.getLength(); i++) {
        Node nNode = nList.item(i);
        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
          Element e = (Element)nNode;
          String type = e.getAttributes().getNamedItem("type").getTextContent();
          if (type.equalsIgnoreCase("total")) {
            ArrayList<Integer> cloud = WeatherInfo.getValuesAsInt(nNode.getChildNodes());
            // For example, cloud amounts 90, 40 and 0 become the cloudy, partly sunny and sunny
            // strings.
            info.condition = WeatherInfo.convertCondition(context, cloud.get(0));
            info.conditionIn3Hours = WeatherInfo.convertCondition(context, cloud.get(1));
            info.conditionIn6Hours = WeatherInfo.convertCondition(context, cloud.get(2));
          }
        }
      }
      
      // Humidity
      nList = doc.getElementsByTagName("humidity");
      for (int i = 0; i < nList.getLength(); i++) {
        Node nNode = nList.item(i);
        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
          Element e = (Element)nNode;
          String type = e.getAttributes().getNamedItem("type").getTextContent();
          if (type.equalsIgnoreCase("relative")) {
            ArrayList<Integer> humidity = WeatherInfo.getValuesAsInt(nNode.getChildNodes());
            info.humidity = humidity.get(0);
            info.humidityIn3Hours = humidity.get(1);
            info.humidityIn6Hours = humidity.get(2);
          }
        }
      }
      
      // Condition icons
      nList = doc.getElementsByTagName("conditions-icon");
      for (int i = 0; i < nList.getLength(); i++) {
        Node nNode = nList.item(i);
        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
          // Icon links are read as text, not parsed as numbers; empty links are skipped, so a
          // blank first icon would move the later links down one index.
          ArrayList<String> icons = WeatherInfo.getValuesAsString(nNode.getChildNodes(), "icon-link");
          info.conditionImageUrl = icons.get(0);
          info.conditionImageUrlIn3Hours = icons.get(1);
          info.conditionImageUrlIn6Hours = icons.get(2);
        }
      }
      
    } catch (Exception e) {
      e.printStackTrace();
      info = null;
    }
    
    return info;
  }
  
  /**
   * Maps a cloud-cover amount to a localized description by walking the thresholds from highest to
   * lowest; a negative value falls through to sunny.
   */
  private static String convertCondition(Context context, int cloud) {
    String condition;
    
    if (cloud >= CLOUDY) {
      condition = context.getString(R.string.weather_cloudy);
    } else if (cloud >= MOSTLY_CLOUDY) {
      condition = context.getString(R.string.weather_mostly_cloudy);
    } else if (cloud >= PARTLY_SUNNY) {
      condition = context.getString(R.string.weather_partly_sunny);
    } else if (cloud >= MOSTLY_SUNNY) {
      condition = context.getString(R.string.weather_mostly_sunny);
    } else {
      condition = context.getString(R.string.weather_sunny);
    }
    
    return condition;
  }
  
  /**
   * Both 0–25 and 336 and above give "N", since the final fallback covers the low end; for example
   * 45 gives "NE" and 300 gives "NW".
   */
  private static String convertWindDirection(int degrees) {
    if (degrees >= DIR_N) return "N";
    if (degrees >= DIR_NW) return "NW";
    if (degrees >= DIR_W) return "W";
    if (degrees >= DIR_SW) return "SW";
    if (degrees >= DIR_S) return "S";
    if (degrees >= DIR_SE) return "SE";
    if (degrees >= DIR_E) return "E";
    if (degrees >= DIR_NE) return "NE";
    return "N";
  }
  
  /**
   * Reads the integers held in "value" children, in document order.
   */
  private static ArrayList<Integer> getValuesAsInt(NodeList nodes) {
    return getValuesAsInt(nodes, "value");
  }
  
  /**
   * Integer.parseInt throws on text such as "72.5", and that exception reaches the catch in
   * getFromWebService.
   */
  private static ArrayList<Integer> getValuesAsInt(NodeList nodes, String nodeName) {
    ArrayList<Integer> results = new ArrayList<Integer>();
    ArrayList<String> s = getValuesAsString(nodes, nodeName);
    
    for (int i = 0; i < s.size(); i++) {
      results.add(Integer.parseInt(s.get(i)));
    }
    
    return results;
  }
  
  /**
   * Only the nodes in the given list are checked, not deeper descendants. Names match ignoring
   * case, and elements with empty text are left out, so result positions can differ from the
   * positions of the elements in the document.
   */
  private static ArrayList<String> getValuesAsString(NodeList nodes, String nodeName) {
    ArrayList<String> results = new ArrayList<String>();
    
    for (int j = 0; j < nodes.getLength(); j++) {
      if (nodes.item(j).getNodeType() == Node.ELEMENT_NODE) {
        Element e = (Element)nodes.item(j);
        // Find the elements with the given name
        if (0 == e.getNodeName().compareToIgnoreCase(nodeName) &&
            !"".equals(e.getTextContent())) {
          results.add(e.getTextContent());
        }
      }
    }
    
    return results;
  }
}
