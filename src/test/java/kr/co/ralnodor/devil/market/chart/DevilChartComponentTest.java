/*
 * Checks the chart market component with bar and line layers drawn from data.sales, a pie layer
 * from data.share and a text layer that shows data.picked. It reads the MPAndroidChart data
 * straight from each component's chart or pie_chart field, then pushes a fourth day into
 * data.sales and checks that Jevil.update rebuilt the bar and line sets. Last, it draws the
 * screen, lets the clock run 500 ms and taps the pie, so that the pie's select8 script stores the
 * tapped key.
 */
package kr.co.ralnodor.devil.market.chart;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.github.mikephil.charting.data.PieEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


import host.Phone;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.market.MarketScreen;

/** Bar, line and pie charts of market layers, drawn from the screen's data and redrawn on update. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DevilChartComponentTest {

    @Test
    public void chartsShowTheDataAndAPieTapRunsTheClickScript() throws Exception {
        // Each key gives one data set and each list item one x position: two sets over three days
        // here. Pears sets its own color; Apples leaves the color out.
        String script = "data.sales = {keys: [{key: 'a', legend: 'Apples'}, {key: 'b', legend: 'Pears', color: '#00AA00'}],"
                + " list: [{name: 'Mon', a: 3, b: 1}, {name: 'Tue', a: 5, b: 2}, {name: 'Wed', a: 2, b: 4}]};"
                + "data.share = {keys: [{key: 'a', legend: 'Apples'}, {key: 'b', legend: 'Pears'}], list: [{a: 30, b: 10}]};";
        String layers = MarketScreen.market("bars", 0, 0, 360, 180, "{'type':'kr.co.ralnodor.chart','select3':'bar','select2':'sales'}") + ","
                + MarketScreen.market("lines", 0, 190, 360, 180, "{'type':'kr.co.ralnodor.chart','select3':'line','select2':'sales'}") + ","
                + MarketScreen.market("pie", 0, 380, 360, 200, "{'type':'kr.co.ralnodor.chart','select3':'pie','select2':'share','select4':'Y',"
                + "'select8':'data.picked = chartKey; Jevil.update();'}") + ","
                + MarketScreen.text("picked", "picked", 600);
        Activity screen = Phone.startProject("9120000000001", MarketScreen.project(script, layers));
        DevilChartComponent bars = (DevilChartComponent) JevilInstance.getCurrentInstance().findViewMarketComponent("bars");
        DevilChartComponent lines = (DevilChartComponent) JevilInstance.getCurrentInstance().findViewMarketComponent("lines");
        DevilChartComponent pie = (DevilChartComponent) JevilInstance.getCurrentInstance().findViewMarketComponent("pie");
        // Two keys give two bar sets; set 0 is key a, whose Tue entry (index 1) is 5.
        assertEquals(2, bars.chart.getData().getDataSets().size());
        assertEquals(5f, ((com.github.mikephil.charting.data.BarDataSet) bars.chart.getData().getDataSets().get(0)).getEntries().get(1).getY(), 0);
        // X value 1 is the second list item, whose name labels the axis.
        assertEquals("Tue", bars.chart.getXAxis().getValueFormatter().getFormattedValue(1f));
        // Line set 1 is key b, with one entry per day, so 3.
        assertEquals(3, ((com.github.mikephil.charting.data.LineDataSet) lines.chart.getData().getDataSets().get(1)).getEntries().size());
        PieEntry apples = pie.pie_chart.getData().getDataSet().getEntries().get(0);
        // The first pie slice is key a, labelled by its legend, with value 30 out of a total of
        // 40.
        assertEquals("Apples 30.0", apples.getLabel() + " " + apples.getY());

        MarketScreen.run(screen, "data.sales.list.push({name: 'Thu', a: 7, b: 0}); Jevil.update();");
        // The pushed Thursday makes four entries per set.
        assertEquals(4, ((com.github.mikephil.charting.data.BarDataSet) bars.chart.getData().getDataSets().get(0)).getEntries().size());
        // Thu is index 3 in set a, with value 7.
        assertEquals(7f, ((com.github.mikephil.charting.data.LineDataSet) lines.chart.getData().getDataSets().get(0)).getEntries().get(3).getY(), 0);

        MarketScreen.draw(screen);
        MarketScreen.runClock(500);
        // Apples take the first 270 degrees clockwise from 3 o'clock: a point straight below the centre, in the ring.
        android.view.View view = pie.pie_chart;
        MarketScreen.touch(view, view.getWidth() / 2f, view.getHeight() / 2f + view.getHeight() * 0.3f);
        Phone.settle();
        // The click script sets data.picked to chartKey, 'a' for the Apples slice, shown by the
        // last text layer.
        assertEquals("a", Phone.texts(screen).get(Phone.texts(screen).size() - 1));
    }
}
