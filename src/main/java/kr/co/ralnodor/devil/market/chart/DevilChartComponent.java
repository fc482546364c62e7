/*
 * Shows a bar, line or pie chart from the MPAndroidChart library inside the component's
 * replaceView, filled from data found in the JavaScript scope. initialize reads the chart kind and
 * options from marketJson, creates the matching chart view and applies fixed styling once. Each
 * later update call resolves dataPath in the given scope and rebuilds the chart data from its
 * "list" rows and "keys" series descriptors. Bar and line charts share the chart field and one
 * styling method, while pie charts use pie_chart and their own options. Tapping a pie slice runs
 * the configured script with that slice's key bound to chartKey.
 */
package kr.co.ralnodor.devil.market.chart;

import android.content.Context;
import android.graphics.Color;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.devil.MappingSyntaxInterpreter;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.RhinoUtil;
import kr.co.ralnodor.devil.market.MarketComponent;
import kr.co.ralnodor.devil.trigger.Trigger;
import kr.co.ralnodor.devil.trigger.action.Action;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

/**
 * Market component that owns one chart view and receives its value-selection callbacks.
 */
public class DevilChartComponent extends MarketComponent implements OnChartValueSelectedListener {
    /**
     * Chart kind from "select3": "bar", "line" or "pie"; any other value leaves both chart fields
     * null, and update then does nothing beyond the superclass.
     */
    String type;
    /**
     * Path looked up in the update scope; the object found there must carry "list" and "keys"
     * arrays.
     */
    String dataPath;
    /**
     * Holds either a BarChart or a LineChart; the bar-only code below casts it back to BarChart.
     */
    BarLineChartBase chart;
    PieChart pie_chart;
    /**
     * Fallback series colors, picked by key index modulo 7, so the eighth key (index 7) reuses
     * "#6597EA".
     */
    final String[] DEFAULT_COLOR_LIST = new String[]{
            "#6597EA",//표준,
            "#9AB84E",//표준
            "#E14835", //빨강
            "#EF8733",
            "#5ECDD7",
            "#CC7CCC", // 보라
            "#F5C042",
    };
    boolean showLegend;
    boolean showPercent;
    String legendLocation;
    /**
     * Script run when a value is selected; it is assigned only for pie charts.
     */
    String clickScript;
    /**
     * Color for slice labels and values; the local variable in initialize shadows this field until
     * it is copied in.
     */
    int textColorOnGraph;


    public DevilChartComponent(Context context, JSONObject marketJson, WildCardMeta meta, WildCardFrameLayout replaceView) {
        super(context, marketJson, meta, replaceView);
    }

    @Override
    public void initialize() {
        super.initialize();
        // optString gives an empty string for a missing option, so a missing "select3" matches no
        // branch below.
        this.type = marketJson.optString("select3");
        this.dataPath = marketJson.optString("select2");
        if ("bar".equals(type)) {
            chart = new BarChart(context);
            ((BarChart) chart).setDrawBarShadow(false);
            ((BarChart) chart).setDrawValueAboveBar(true);
            createBarChart();
        } else if ("line".equals(type)) {
            chart = new LineChart(context);
            // Line charts reuse the bar styling, since both chart types extend BarLineChartBase.
            createBarChart();
        } else if ("pie".equals(type)) {
            this.showLegend = "Y".equals(marketJson.optString("select4"));
            this.showPercent = "Y".equals(marketJson.optString("select7"));
            this.legendLocation = marketJson.optString("select5");
            // optString returns "" rather than null when "select8" is absent, so for pie charts
            // clickScript is never null and the selection listener is always attached.
            this.clickScript = marketJson.optString("select8");
            int textColorOnGraph = Color.BLACK;
            // Without a non-empty "select6" the labels stay black; an unparsable color string
            // makes Color.parseColor throw IllegalArgumentException.
            if (marketJson.has("select6") && !marketJson.optString("select6").isEmpty()) {
                textColorOnGraph = Color.parseColor(marketJson.optString("select6"));
            }
            this.textColorOnGraph = textColorOnGraph;
            pie_chart = new PieChart(context);
            createPieChart();
        }
    }


    public void createBarChart() {
        // The chart is attached to replaceView before styling; it has no data until update sets
        // it.
        replaceView.addView(this.chart);


        chart.getDescription().setEnabled(false);
        // clickScript is assigned only in the pie branch of initialize, so for bar and line charts
        // it is still null here and no listener is set.
        if (clickScript != null) {
            chart.setOnChartValueSelectedListener(this);
        }

        // if more than 60 entries are displayed in the chart, no values will be
        // drawn

        chart.setMaxVisibleValueCount(60);

        // scaling can now only be done on x- and y-axis separately
        chart.setPinchZoom(false);

        chart.setDrawGridBackground(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f);
        xAxis.setCenterAxisLabels(false);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        // Right-axis labels are formatted to empty text, so only the left axis shows numbers while
        // the right axis still keeps its range starting at zero.
        rightAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return "";//아무것도 보이지 않게.
            }
        });
        rightAxis.setLabelCount(5, false);
        rightAxis.setSpaceTop(15f);
        rightAxis.setAxisMinimum(0f); // this replaces setStartAtZero(true)


        Legend l = chart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setForm(Legend.LegendForm.SQUARE);
        l.setFormSize(9f);
        l.setTextSize(11f);
        l.setXEntrySpace(4f);
        l.setYEntrySpace(4f);
        // The extra bottom offset of 8 leaves room for the legend below the x-axis labels.
        chart.setExtraOffsets(0.f, 0.f, 0.f, 8.f);
    }


    public void createPieChart() {
        replaceView.addView(this.pie_chart);
        PieChart pieChart = this.pie_chart;
        // With percent values on, each slice value becomes its share of the total; pieChartUpdate
        // pairs this with PercentFormatter.
        pieChart.setUsePercentValues(showPercent);
        pieChart.getDescription().setEnabled(false);
        pieChart.setExtraOffsets(5, 5, 5, 5);

        pieChart.setDragDecelerationFrictionCoef(0.95f);

        pieChart.setCenterText("");
        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleColor(Color.WHITE);

        pieChart.setTransparentCircleColor(Color.WHITE);
        // Alpha 0 and radius 0 hide the translucent ring around the hole, leaving a plain donut
        // whose hole is 58 percent of the radius.
        pieChart.setTransparentCircleAlpha(0);

        pieChart.setHoleRadius(58f);
        pieChart.setTransparentCircleRadius(0f);

        pieChart.setDrawCenterText(true);

        pieChart.setRotationAngle(0);
        // enable rotation of the chart by touch
        pieChart.setRotationEnabled(true);
        pieChart.setHighlightPerTapEnabled(true);

        if (clickScript != null) {
            pieChart.setOnChartValueSelectedListener(this);
        }


        pieChart.animateY(400, Easing.EaseInOutQuad);


        Legend l = pieChart.getLegend();
        l.setEnabled(this.showLegend);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(0f);
        l.setYOffset(5f);
        pieChart.setEntryLabelColor(this.textColorOnGraph);
        pieChart.setEntryLabelTextSize(12f);

    }


    @Override
    public void update(Context context, NativeObject scope) {
        // The superclass runs first; the chart data is then rebuilt from scratch on every call,
        // replacing the previous data sets.
        super.update(context, scope);
        if ("bar".equals(type) || "line".equals(type)) {
            barOrLineChartUpdate(context, scope);
        } else if ("pie".equals(type)) {
            pieChartUpdate(context, scope);
        }
    }

    public void barOrLineChartUpdate(Context context, NativeObject scope) {
        // The value at dataPath must be a JavaScript object; it is converted to JSON so the
        // org.json accessors below can read it. A typical shape is {list:[{name:"Jan", a:3}],
        // keys:[{key:"a", color:"#FF0000", legend:"Sales"}]}.
        JSONObject dataExtraction = RhinoUtil.toJsonObject((NativeObject) MappingSyntaxInterpreter.getJsonWithPath(scope, dataPath));
        JSONArray list = dataExtraction.optJSONArray("list");
        // Both arrays are read below without null checks, so list and keys must be present.
        JSONArray keys = dataExtraction.optJSONArray("keys");

        // The optional left-axis bounds and label settings are applied only when present, so any
        // that are omitted keep the values from a previous update.
        if (dataExtraction.has("ymax")) {
            chart.getAxisLeft().setAxisMaximum((float) dataExtraction.optDouble("ymax"));
        }
        if (dataExtraction.has("ymin")) {
            chart.getAxisLeft().setAxisMinimum((float) dataExtraction.optDouble("ymin"));
        }

        if (dataExtraction.has("ylabel_count")) {
            // The true flag forces exactly that many evenly spaced labels.
            chart.getAxisLeft().setLabelCount(dataExtraction.optInt("ylabel_count"), true);
        }
        if (dataExtraction.has("ylabel_granularity")) {
            chart.getAxisLeft().setGranularity((float) dataExtraction.optDouble("ylabel_granularity"));
        }

//바 차트나 라인차트나 대부분 동일하니까 한꺼번에 올려서 사용하도록 하지만 이부분이 좀 달라서.. ㅜㅠㅜ
        if ("bar".equals(type)) {
            ArrayList<IBarDataSet> dataSets = new ArrayList<>();

            // Each entry of keys becomes one series. Each row of list gives one point at x equal
            // to the row index, with y read from that row under the series key.
            for (int i = 0; i < keys.length(); i++) {
                JSONObject keyValue = keys.optJSONObject(i);
                String key = keyValue.optString("key");
                String color = keyValue.optString("color", (DEFAULT_COLOR_LIST[i % DEFAULT_COLOR_LIST.length]));
                String legend = keyValue.optString("legend", "No Legend");


                ArrayList<BarEntry> entrys = new ArrayList<>();
                for (int j = 0; j < list.length(); j++) {
                    JSONObject entryObject = list.optJSONObject(j);
                    // optDouble yields NaN when the row lacks the key.
                    entrys.add(new BarEntry(j, (float) entryObject.optDouble(key)));
                }
                BarDataSet set = new BarDataSet(entrys, legend);

                set.setColor(Color.parseColor(color));
                set.setDrawIcons(false);
                dataSets.add(set);
            }

            BarData data = new BarData(dataSets);
            data.setValueTextSize(10f);

            chart.getXAxis().setGranularity(1f);//그룹화 될 때 사용되는 x축 간격(이거 정확하게 설정 안하면.Overlapped 히면서 x축에 라벨들도 겹침) 막대1개 너비

            // X labels come from each row's "name". The float x is truncated to a row index, and
            // positions without a row show the number itself, for example "5.0".
            chart.getXAxis().setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    JSONObject scoreObject = list.optJSONObject((int) value);
                    if (scoreObject == null) {
                        return value + "";
                    }
                    return scoreObject.optString("name");
                }
            });

            // Data is set before grouping because getBarData below reads the chart's data, and
            // groupBars moves the bars already in it.
            chart.setData(data);


            if (dataSets.size() > 1) {
                int groupCount = list.length();
                float groupSpace = 0.0f;
                float barSpace = 0.0f;
                float barWidth = 0.7f;


                // Each group spans 0.7 of an x unit shared by all series: with 2 series each bar
                // is 0.35 wide, with 3 about 0.233.
                barWidth = barWidth / dataSets.size(); // x 바의 개수로 나누어 준다.
                barWidth = barWidth - barSpace;//바와 바사이 빈공간을 뺀다.
                if (barWidth >= groupSpace) {
                    data.setBarWidth(barWidth);

                }


                if (groupCount != -1) {
                    chart.getXAxis().setAxisMinimum(0);
                    // The group width is the series count times the bar width plus spacing, which
                    // is 0.7 for any count here, so 10 rows end the axis at 7.0; labels are
                    // centered under each group.
                    chart.getXAxis().setAxisMaximum(0 + ((BarChart) chart).getBarData().getGroupWidth(groupSpace, barSpace) * groupCount);
                    chart.getXAxis().setCenterAxisLabels(true);
                }

                // Places the bars of each row side by side starting at x 0; without this the
                // series would be drawn on top of one another.
                data.groupBars(0, groupSpace, barSpace);
            }

            //어떤 알수 없는 숫자로 굵은 글씨로 그려지는 기본으로 출력되는 값을 없애 버림.
            data.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    return "";//아무것도 보이지 않게.
                }
            });
            chart.invalidate();
        } else if ("line".equals(type)) {
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            for (int i = 0; i < keys.length(); i++) {
                JSONObject keyValue = keys.optJSONObject(i);
                String key = keyValue.optString("key");
                String color = keyValue.optString("color", (DEFAULT_COLOR_LIST[i % DEFAULT_COLOR_LIST.length]));//색상을 디폴트 리스트로 사용하도록 합니다.
                String legend = keyValue.optString("legend", "No Legend");
                ArrayList<Entry> entrys = new ArrayList<>();

                for (int j = 0; j < list.length(); j++) {

                    JSONObject entryObject = list.optJSONObject(j);
                    entrys.add(new Entry(j, (float) entryObject.optDouble(key)));

                }

                LineDataSet set = new LineDataSet(entrys, legend);

                int color1 = Color.parseColor(color);
                set.setColor(color1);
                set.setDrawIcons(false);

                // Smoothed curves with intensity 0.2; point circles and their holes both use the
                // series color, so the points appear as filled dots.
                set.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                set.setCubicIntensity(0.2f);

                set.setCircleColor(color1);
                set.setCircleHoleColor(color1);

                set.setLineWidth(2f);
                set.setCircleHoleRadius(3f);

                dataSets.add(set);
            }

            LineData data = new LineData(dataSets);
            data.setValueTextSize(10f);

            chart.getXAxis().setGranularity(1f);
            chart.getXAxis().setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    JSONObject scoreObject = list.optJSONObject((int) value);
                    if (scoreObject == null) {
                        return value + "";
                    }
                    return scoreObject.optString("name");
                }
            });

            //어떤 알수 없는 숫자로 굵은 글씨로 그려지는 기본으로 출력되는 값을 없애 버림.
            data.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    return "";//아무것도 보이지 않게.
                }
            });

            // Unlike the bar branch, setData comes after the formatters, because no grouping step
            // needs the data first.
            chart.setData(data);
            chart.invalidate();

        }


        // Recomputes the data's min, max and counts after the sets were built; update reaches this
        // method only for bar and line, and both branches set data, so getData is not null here.
        chart.getData().notifyDataChanged();
    }

    public void pieChartUpdate(Context context, NativeObject scope) {
        JSONObject dataExtraction = RhinoUtil.toJsonObject((NativeObject) MappingSyntaxInterpreter.getJsonWithPath(scope, dataPath));
        JSONArray list = dataExtraction.optJSONArray("list");

        JSONArray keys = dataExtraction.optJSONArray("keys");

        // Only the first row is used: each key becomes one slice whose size is that row's value
        // for the key, or 0 when it is missing. list must therefore hold at least one row.
        JSONObject firstObject = list.optJSONObject(0);

        List<Integer> colorList = new ArrayList<>();

        ArrayList<PieEntry> pieEntryList = new ArrayList<>();
        for (int i = 0; i < keys.length(); i++) {
            JSONObject keyValue = keys.optJSONObject(i);
            String key = keyValue.optString("key");
            String legend = keyValue.optString("legend", "No Legend");
            Double yValue = firstObject.optDouble(key,0);
            colorList.add(Color.parseColor(keyValue.optString("color", (DEFAULT_COLOR_LIST[i % DEFAULT_COLOR_LIST.length]))));//색상을 디폴트 리스트로 사용하도록 합니다.

            PieEntry entry = new PieEntry(yValue.floatValue(), legend);
            // The key is stored on the slice so onValueSelected can pass it to the click script.
            entry.setData(key);
            pieEntryList.add(entry);
        }


        PieDataSet dataSet = new PieDataSet(pieEntryList, "");
        dataSet.setDrawIcons(false);
        dataSet.setSliceSpace(3f);
        dataSet.setIconsOffset(new MPPointF(0, 40));
        dataSet.setSelectionShift(5f);


        dataSet.setColors(colorList);

        PieData data = new PieData(dataSet);

        if (showPercent) {
            // PercentFormatter adds a percent sign to values the chart has already turned into
            // percentages, since usePercentValues was set from the same flag.
            data.setValueFormatter(new PercentFormatter(pie_chart));
        } else {
            data.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    // Without percent mode, values are truncated rather than rounded: 12.7 shows
                    // as "12".
                    return String.valueOf((int) value);
                }
            });
        }
        data.setValueTextSize(12f);
        data.setValueTextColor(this.textColorOnGraph);

        pie_chart.setData(data);

        // undo all highlights
        pie_chart.highlightValues(null);
        pie_chart.invalidate();

    }

    @Override
    public void migration(MarketComponent oldComponent) {
        // Adds nothing to the inherited migration.
        super.migration(oldComponent);
    }


    @Override
    public void onValueSelected(Entry e, Highlight h) {
        if (clickScript != null) {
            try {
                // Pie entries carry their series key as data. An entry without data gives null,
                // which the concatenation below writes as the text null.
                String chartKey = (String) e.getData();
                // Backslashes are escaped first, so the backslashes added for quotes and line
                // breaks are not doubled again.
                if (chartKey != null) {
                    // escape so the key stays inside the quoted script literal
                    chartKey = chartKey.replace("\\", "\\\\").replace("'", "\\'")
                            .replace("\n", "\\n").replace("\r", "\\r");
                }
                // The escaped key is declared as a JavaScript string variable ahead of the user
                // script; for example, the key it's becomes var chartKey = 'it\'s'; followed by
                // clickScript.
                String currentScript = "var chartKey = '" + chartKey + "'; " + clickScript;

                // The script runs through Action.script with a "nodeClicked" trigger sourced from
                // "chart" on replaceView. Any exception is handed to DevilExceptionHandler instead
                // of propagating into the chart's touch handling.
                Action.script(new Trigger(context, meta, "nodeClicked", "chart", replaceView), currentScript, context, meta);
            } catch (Exception e1) {
                DevilExceptionHandler.handle(e1);
            }
        }
    }

    @Override
    public void onNothingSelected() {

    }


}
