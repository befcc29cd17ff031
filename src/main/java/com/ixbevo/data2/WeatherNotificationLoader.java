/*
 * Parses the asset weatherNoti.xml into a DOM document and evaluates it against live readings.
 * Each model element has a name, a description, a criterions list and a default. Each criterion
 * joins expression elements with relation words, and an expression aggregates one variable's
 * values and compares the result with a threshold. Callers get the shared instance, call init,
 * then loadXml; only after a successful load may they call the query methods, which all read
 * document. Readings come from the MonitorRecord set through setWeatherProvider or
 * buildNotificationMap, with fixed fallback numbers when none is set.
 */
package com.ixbevo.data2;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.ixbevo.data.SceneData;
import com.ixbevo.sensor2.MonitorRecord;

public class WeatherNotificationLoader {

    private static final boolean DEBUG_ENABLED = true;
    private static final String LOG_TAG = "WeatherNotification";
    public static final String ACTION_WEATHER_NOTIFICATION =
            "com.ixbevo.tools.ACTION_WEATHER_NOTIFICATION";
    /**
     * Static, so one context is shared by the single instance; loadXml needs it set by init.
     */
    private static Context appContext;
    private static WeatherNotificationLoader instance = null;
    /**
     * Null until loadXml succeeds; the query methods read it directly, so they require a prior
     * successful load.
     */
    private Document document;
    /**
     * Source of live readings for getVariableValues; null means the fixed fallback values are
     * used.
     */
    private MonitorRecord weatherProvider;

    private boolean loaded = false;

    private WeatherNotificationLoader() {
        document = null;
    }

    public void setWeatherProvider(MonitorRecord provider)
    {
        weatherProvider = provider;
    }

    public static WeatherNotificationLoader getInstance() {
        // Creation is guarded by the class lock, so concurrent first calls share one instance.
        synchronized (WeatherNotificationLoader.class) {
            if (instance == null) {
                instance = new WeatherNotificationLoader();
            }
            return instance;
        }
    }

    public void init(Context context)
    {
        appContext = context.getApplicationContext();
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    /**
     * Returns true and sets loaded only when the parse yields a document. Any exception, including
     * a missing asset or malformed XML, is logged and gives false, and the stream is closed in
     * every case.
     */
    public boolean loadXml()
    {
        InputStream in = null;
        boolean loadResult = false;

        try {

            Log.i(LOG_TAG,"Start loading the xml!");
            in = appContext.getAssets().open("weatherNoti.xml");
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            document = builder.parse(in);

            if (document == null)
            {
                return loadResult;
            }
            loadResult = true;
            loaded = true;
            Log.i(LOG_TAG,"Finished loading the xml!");

            return loadResult;
        } catch (Exception e) {

            Log.e(LOG_TAG,e.getMessage());
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (java.io.IOException e) {
                    Log.e(LOG_TAG, e.toString());
                }
            }
        }
    }

    /**
     * Collects the text of the first name element inside every model element, in document order;
     * getElementsByTagName searches all descendants, so nested model elements would be listed too.
     */
    public ArrayList<String> getModelNames()
    {
        ArrayList<String> modelNameList = new ArrayList<String>();
        Element modelsElement = document.getDocumentElement();
        NodeList modelNodes = modelsElement.getElementsByTagName("model");
        for(int i=0;i<modelNodes.getLength();i++)
        {
            Element modelElement=(Element)modelNodes.item(i);
            Element modelNameElement=(Element)modelElement.getElementsByTagName("name").item(0);
            modelNameList.add(modelNameElement.getFirstChild().getNodeValue());
        }
        return modelNameList;
    }

    /**
     * Builds one WeatherModel per model element from its first name and description texts; a model
     * lacking a description element makes the dereference throw.
     */
    public ArrayList<WeatherModel> getModels()
    {
        ArrayList<WeatherModel> modelList = new ArrayList<WeatherModel>();
        String modelName;
        String description;

        Element modelsElement = document.getDocumentElement();
        NodeList modelNodes = modelsElement.getElementsByTagName("model");
        for(int i=0;i<modelNodes.getLength();i++) {
            Element modelElement = (Element) modelNodes.item(i);
            Element modelNameElement = (Element) modelElement.getElementsByTagName("name").item(0);
            Element modelDescriptionElement = (Element) modelElement.getElementsByTagName("description").item(0);
            modelName = modelNameElement.getFirstChild().getNodeValue();
            description = modelDescriptionElement.getFirstChild().getNodeValue();
            Log.i(LOG_TAG, "the model name is :" + modelName);
            Log.i(LOG_TAG, "the model description is :" + description);
            modelList.add(new WeatherModel(modelName,description));
        }

        return modelList;
    }

    /**
     * Maps each model name to the notification to show now. The first criterion that evaluates
     * true, in document order, supplies the notification and priority; if none does, the model's
     * default element supplies them. The given provider replaces weatherProvider for this and
     * later calls, and a repeated model name keeps only the last model's entry.
     */
    public HashMap<String,NotificationEntry> buildNotificationMap(MonitorRecord provider)
    {

        setWeatherProvider(provider);

        String modelName;
        boolean foundCriterion = false;
        HashMap<String,NotificationEntry> notificationMap = new HashMap<String,NotificationEntry>();
        Element modelsElement = document.getDocumentElement();
        NodeList modelNodes = modelsElement.getElementsByTagName("model");
        for(int i=0;i<modelNodes.getLength();i++)
        {
            Element modelElement=(Element)modelNodes.item(i);
            Element modelNameElement=(Element)modelElement.getElementsByTagName("name").item(0);
            modelName = modelNameElement.getFirstChild().getTextContent();
            Log.i(LOG_TAG,"the model name is :"+modelName);
            Element criterionsElement=(Element)modelElement.getElementsByTagName("criterions").item(0);
            // Matching this literal name only adds a log line; parsing proceeds the same for every
            // model.
            if(modelName.equals("中暑"))
            {
                Log.i(LOG_TAG,"Start parse 中暑");

            }
            NodeList criterionNodes = criterionsElement.getElementsByTagName("criterion");

            foundCriterion = false;
            for(int j=0; j<criterionNodes.getLength();j++)
            {
                CriterionModel criterionModel = parseCriterion((Element)criterionNodes.item(j));
                if(criterionModel.isEffective())
                {
                    foundCriterion = true;
                    criterionModel.setModelName(modelName);
                    notificationMap.put(modelName,new NotificationEntry(criterionModel.getNotification(),criterionModel.getPriority()));
                    // Stopping at the first effective criterion means later criteria of the same
                    // model are not evaluated.
                    break;
                }
            }

            if(!foundCriterion)
            {
                Element defaultElement = (Element) modelElement.getElementsByTagName("default").item(0);
                Element notiElement = (Element) defaultElement.getElementsByTagName("notification").item(0);
                Element priorityElement = (Element) defaultElement.getElementsByTagName("priority").item(0);
                // The default priority text must be an integer, or parseInt throws out of this
                // method.
                notificationMap.put(modelName,new NotificationEntry(notiElement.getFirstChild().getTextContent(),Integer.parseInt(priorityElement.getFirstChild().getTextContent())));
            }
        }

        return notificationMap;
    }

    /**
     * Unlike buildNotificationMap, keeps every effective criterion of every model and tags each
     * with its model name; a model with none contributes nothing.
     */
    public ArrayList<CriterionModel> getCriterionModels()
    {
        String modelName;
        ArrayList<CriterionModel> criterionModels = new ArrayList<CriterionModel>();
        Element modelsElement = document.getDocumentElement();
        NodeList modelNodes = modelsElement.getElementsByTagName("model");
        for(int i=0;i<modelNodes.getLength();i++)
        {
            Element modelElement=(Element)modelNodes.item(i);
            Element modelNameElement=(Element)modelElement.getElementsByTagName("name").item(0);
            modelName = modelNameElement.getFirstChild().getTextContent();
            Log.i(LOG_TAG,"the model name is :"+modelName);
            Element criterionsElement=(Element)modelElement.getElementsByTagName("criterions").item(0);
            NodeList criterionNodes = criterionsElement.getElementsByTagName("criterion");

            for(int j=0; j<criterionNodes.getLength();j++)
            {
                CriterionModel criterionModel = parseCriterion((Element)criterionNodes.item(j));
                if(criterionModel.isEffective())
                {
                    criterionModel.setModelName(modelName);
                    criterionModels.add(criterionModel);
                }

            }
        }
        return criterionModels;
    }
    /**
     * Reads the notification and priority and the optional triggeredat, then evaluates the
     * expressions. With n relations and n+1 expressions they fold left to right with no
     * precedence: expressions true, false, true with relations and, or give (true and false) or
     * true = true. Any relation text other than or and and acts as xor. If the counts differ or
     * there are no relations, only the first expression decides.
     */
    private CriterionModel parseCriterion(Element criterionElement) {
        CriterionModel criterionModel=new CriterionModel();
        NodeList relationNodes = criterionElement.getElementsByTagName("relation");
        NodeList expressionNodes = criterionElement.getElementsByTagName("expression");
        Element notiElement = (Element) criterionElement.getElementsByTagName("notification").item(0);
        criterionModel.setNotification(notiElement.getFirstChild().getTextContent());

        Element priorityElement = (Element) criterionElement.getElementsByTagName("priority").item(0);
        criterionModel.setPriority(Integer.parseInt(priorityElement.getFirstChild().getTextContent()));

        NodeList triggeredElements = criterionElement.getElementsByTagName("triggeredat");
        // triggeredat is optional; without it the field keeps its default of 0.
        if(triggeredElements.getLength() > 0 )
        {
            criterionModel.setTriggeredAt(Integer.parseInt(triggeredElements.item(0).getFirstChild().getTextContent()));
        }


        boolean isEffective = evaluateCriterion((Element)expressionNodes.item(0));
        if(relationNodes.getLength()>0 && relationNodes.getLength()+1==expressionNodes.getLength())
        {
            boolean isTrue;
            for(int i=0;i<relationNodes.getLength();i++)
            {
               isTrue=evaluateCriterion((Element)expressionNodes.item(i+1));
               String relation=relationNodes.item(i).getFirstChild().getTextContent();
               if(relation.equals("or"))
               {
                   isEffective=isEffective||isTrue;
               }
               else if(relation.equals("and"))
               {
                   isEffective=isEffective&&isTrue;
               }
               else
               {
                   //xor
                   isEffective=(isEffective&&!isTrue)||(!isEffective&&isTrue);
               }
            }
        }

        criterionModel.setEffective(isEffective);

        return criterionModel;
    }

    /**
     * Reads variable, duration with a nested offset, compare with a nested threshold, and formula.
     * The first text child of duration, compare and formula holds the number or operator, while
     * the nested element holds the second value. A missing element or non-numeric text throws out
     * of this method.
     */
    private boolean evaluateCriterion(Element expressionElement)
    {
        boolean result = false;
        double reference=0;
        double durationDays=0;
        double timeOffset;
        String compareOperator;
        String aggregateOperator;
        double aggregateResult = 0;
        ArrayList<Double> values = null;
        Element aux;
        String variableName;

        aux = (Element)expressionElement.getElementsByTagName("variable").item(0);
        variableName = aux.getFirstChild().getTextContent();

        aux = (Element)expressionElement.getElementsByTagName("duration").item(0);
        durationDays = Double.parseDouble(aux.getFirstChild().getTextContent());
        timeOffset = Double.parseDouble( ((Element)aux.getElementsByTagName("offset").item(0)).getFirstChild().getTextContent());

        aux = (Element)expressionElement.getElementsByTagName("compare").item(0);
        compareOperator =aux.getFirstChild().getTextContent();
        reference = Double.parseDouble(((Element)aux.getElementsByTagName("threshold").item(0)).getFirstChild().getTextContent());

        aux = (Element)expressionElement.getElementsByTagName("formula").item(0);
        aggregateOperator = aux.getFirstChild().getTextContent();
        values = resolveValues(variableName,durationDays,timeOffset);
        aggregateResult = aggregate(aggregateOperator,values);

        // aggregate returns Double.MIN_VALUE for an empty list or an unknown formula, and that
        // value is treated as no result, so the expression is false whatever the comparison.
        if(aggregateResult == Double.MIN_VALUE)
        {
            result = false;
        }
        else
        {
            result = compareValues(compareOperator,reference,aggregateResult);
        }



        return result;
    }

    private ArrayList<Double> resolveValues(String variableName,double durationDays,double timeOffset)
    {
        ArrayList<Double> values = getVariableValues(variableName);

        return values;
    }
    /**
     * Returns a one-element list for the four known names, taken from weatherProvider or, when it
     * is null, from fixed values: 50 for relativeHumidity, 40 for comfortIndex and 3 for uvi and
     * ambientTemp. Any other name gives an empty list, which makes the expression false.
     */
    public ArrayList<Double> getVariableValues(String variableName)
    {
        ArrayList<Double> values = new ArrayList<Double>();
        if(variableName.equals("relativeHumidity")) {
            if(weatherProvider == null)
            {
                values.add(50.0);
            }
            else
            {
                values.add(weatherProvider.getHumidity());
                Log.i(LOG_TAG,"The humidity is:"+weatherProvider.getHumidity());
            }

        }
        else if(variableName.equals("comfortIndex")) {
            if(weatherProvider == null)
            {
                values.add(40.0);
            }
            else
            {
                values.add(weatherProvider.getComfortTempF());
                Log.i(LOG_TAG,"The comfortIndex is:"+weatherProvider.getComfortTempF());
            }

        }
        else if(variableName.equals("uvi")) {


            if(weatherProvider == null)
            {
                values.add(3.0);
            }
            else
            {
                values.add(weatherProvider.getUvIndex());
                Log.i(LOG_TAG,"The uvi is:"+weatherProvider.getUvIndex());
            }

        }
        else if(variableName.equals("ambientTemp")) {
            if(weatherProvider == null)
            {
                values.add(3.0);
            }
            else
            {
                values.add(weatherProvider.getTemperature());
                Log.i(LOG_TAG,"The ambientTemp is:"+weatherProvider.getTemperature());
            }

        }

        return values;
    }

    /**
     * One pass collects the sum, minimum and maximum, then the formula picks the result. For [2,
     * 5, 3]: singlepoint 2, max 5, min 2, average 10/3 (about 3.33), and peak2peak and decrease
     * both 5 - 2 = 3. An empty list or an unknown formula returns Double.MIN_VALUE.
     */
    private double aggregate(String operator,ArrayList<Double> list)
    {
        double aggregateResult = Double.MIN_VALUE;
        double min=Double.MAX_VALUE;
        double sum = 0;
        int num;

        if(list.size() == 0)
        {
            return aggregateResult;
        }
        else
        {
            num = list.size();
            // The running maximum starts at -Double.MAX_VALUE so that any reading, including a
            // negative one, replaces it.
            aggregateResult = -Double.MAX_VALUE;
        }
        for(double value: list)
        {
            sum+=value;

            if (aggregateResult < value)
            {
                aggregateResult = value;
            }

            min = min>value?value:min;

        }

        if(operator.equals("singlepoint"))
        {
            aggregateResult = list.get(0);
        }
        else if(operator.equals("max"))
        {
            // already holds the maximum
        }
        else if(operator.equals("min"))
        {

            aggregateResult=min;

        }
        else if(operator.equals("average"))
        {
            aggregateResult = sum/num;
        }
        else if(operator.equals("peak2peak"))
        {
            aggregateResult = aggregateResult - min;
        }
        else if(operator.equals("decrease"))
        {
            aggregateResult = aggregateResult - min;
        }
        else
        {
            aggregateResult = Double.MIN_VALUE;
        }

        return aggregateResult;

    }

    /**
     * Compares value against reference for equal_greater, equal_lower, greater and lower; any
     * other operator text falls through to exact equality of the two doubles.
     */
    private boolean compareValues(String operator,double reference ,double value)
    {
        boolean result;
        if(operator.equals("equal_greater"))
        {
            result = value >= reference;
        }
        else if(operator.equals("equal_lower"))
        {
            result = value<=reference;
        }
        else if(operator.equals("greater"))
        {
            result = value>reference;
        }
        else if(operator.equals("lower"))
        {
            result=value<reference;
        }
        else
        {
            result = value == reference;
        }

        return result;

    }
    /**
     * Builds one SceneData per model name in document order, using the name for both the title and
     * the resource lookup, with a fixed placeholder description.
     */
    public ArrayList<SceneData> getModelItems()
    {
        ArrayList<SceneData> itemList = new ArrayList<SceneData>();
        ArrayList<String> modelNameList = getModelNames();
        for(int i=0;i<modelNameList.size();i++)
        {
            SceneData data = new SceneData();
            data.setTitle(modelNameList.get(i));
            data.setResIdFromName(modelNameList.get(i));
            data.setDesc("...");
            itemList.add(data);
        }
        return itemList;
    }

    public ArrayList<SceneData> getDisplayItems(MonitorRecord monitorRecord)
    {
        ArrayList<SceneData> displayItems = new ArrayList<SceneData>();

        return displayItems;
    }

    /**
     * A non-static inner class, so each entry is created through a loader instance, as
     * buildNotificationMap does; it carries only the chosen notification text and priority.
     */
    public class NotificationEntry
    {
        private String notification;
        private int priority;

        public NotificationEntry(String notification,int priority)
        {
            this.notification = notification;
            this.priority = priority;
        }

        public String getNotification() {
            return notification;
        }

        public void setNotification(String notification) {
            this.notification = notification;
        }

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }
    }
}
