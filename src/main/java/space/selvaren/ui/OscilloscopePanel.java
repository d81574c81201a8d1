/*
 * A scrolling multi-channel plotter. updateData appends one sample to each of 256 fixed channel
 * queues and trims each queue to maxPoints. A Swing timer repaints every 16 ms. Painting scales
 * every channel to the largest absolute sample across all channels, draws a grid, then draws each
 * channel right-aligned so the newest sample sits at the right edge. Channels without data receive
 * NaN, which leaves gaps instead of lines.
 */
package space.selvaren.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JPanel;
import javax.swing.Timer;

public class OscilloscopePanel extends JPanel {
    // 可调整的参数
    private static final int GRID_SIZE = 10;          // 网格间隔（数据点数）
    private static final Color BG_COLOR = Color.BLACK;  // 背景色
    private static final Color GRID_COLOR = Color.DARK_GRAY; // 网格线颜色
    private static final Color[] WAVE_COLORS = {      // 波形颜色循环
            Color.RED, Color.PINK, Color.ORANGE, Color.YELLOW,
            Color.GREEN, Color.MAGENTA, Color.CYAN, Color.BLUE
    };

    /**
     * Visible width in samples, set by Menu's slider. A smaller value trims the queues only on the
     * next updateData call; until then painting uses the new width with the longer queues.
     */
    public int maxPoints = 256;

    /**
     * Each queue is also synchronized on itself, so appending plus trimming, and copying for
     * paint, happen as single steps.
     */
    private final List<Queue<Float>> dataChannels = new ArrayList<>();
    private final Timer repaintTimer;

    public OscilloscopePanel() {
        setBackground(BG_COLOR);

        // 初始化数据通道
        for (int i = 0; i < 256; i++) {
            dataChannels.add(new ConcurrentLinkedQueue<>());
        }

        // 设置高频刷新定时器（约 60FPS）
        repaintTimer = new Timer(16, e -> repaint());
        repaintTimer.start();
    }

    /**
     * Example: a 2-element array fills channels 0 and 1, and channels 2–255 receive NaN. Entries
     * beyond 256 are ignored.
     */
    public void updateData(float[] values) {
        for (int i = 0; i < dataChannels.size(); i++) {
            // 获取新数据点（处理不足和缺失的情况）
            float value = Float.NaN;
            if (i < values.length) {
                value = values[i];
            }

            // 更新对应通道
            Queue<Float> channelData = dataChannels.get(i);
            synchronized (channelData) {
                channelData.offer(value);
                // 维持队列大小不超过横轴点数
                while (channelData.size() > maxPoints) {
                    channelData.poll();
                }
            }
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        final int height = getHeight();
        float maxAbs = 0;

        // 遍历所有数据通道
        for (Queue<Float> channel : dataChannels) {
            // 线程安全地获取队列的副本
            final List<Float> copyData;

            synchronized (channel) {
                copyData = new LinkedList<>(channel);
            }

            // 收集绝对值
            for (Float value : copyData) {
                if (!Float.isNaN(value)) {
                    float absValue = Math.abs(value);
                    if (absValue > maxAbs) maxAbs = absValue;
                }
            }
        }
        // 处理边界情况
        if (maxAbs == 0) {
            maxAbs = 1;
        } else {
            // The scale gets 10% headroom. Example: a peak of 5 becomes 5.5, so a 400 px panel
            // gives 200 / 5.5 ≈ 36.4 px per unit. With no finite data, one unit spans half the
            // height.
            maxAbs *= 1.1f;   // 增长上限10%
        }
        float yScale = (height / 2f) / maxAbs;
        // Example: width 512 and 256 points give 2 px per sample, so grid lines fall every 20 px.
        final float xGridInterval = (float) getWidth() / maxPoints * GRID_SIZE;

        // 绘制网格
        drawGrid(g2d, yScale, xGridInterval);

        // 绘制各个波形通道
        for (int i = 0; i < dataChannels.size(); i++) {
            // Colours repeat every 8 channels, so channel 8 is red again.
            drawWaveform(g2d, dataChannels.get(i), WAVE_COLORS[i % WAVE_COLORS.length], yScale);
        }

        g2d.dispose();
    }

    private void drawGrid(Graphics2D g2d, float yScale, float xGridInterval) {
        g2d.setColor(GRID_COLOR);
        final int width = getWidth();
        final int height = getHeight();
        final int centerY = height / 2;

        // 绘制水平网格线
        // One line per unit, drawn only while units are at least a pixel apart, so huge or infinite
        // samples do not loop for ever.
        for (int i = 1; yScale >= 1; i++) {
            int y = (int) (centerY - i * yScale);
            if (y < 0) break;
            g2d.drawLine(0, y, width, y);
        }
        for (int i = 1; yScale >= 1; i++) {
            int y = (int) (centerY + i * yScale);
            if (y > height) break;
            g2d.drawLine(0, y, width, y);
        }

        // 绘制垂直网格线（从右向左）
        for (float x = width; x >= 0; x -= xGridInterval) {
            g2d.drawLine((int) x, 0, (int) x, height);
        }

        // 绘制中心线
        g2d.setColor(Color.WHITE);
        g2d.drawLine(0, centerY, width, centerY);
    }

    private void drawWaveform(Graphics2D g2d, Queue<Float> data, Color color, float yScale) {
        if (data.isEmpty()) return;

        final int width = getWidth();
        final int height = getHeight();

        g2d.setColor(color);

        // 复制数据点
        final List<Float> pointsList;
        synchronized (data) {
            pointsList = new LinkedList<>(data);
        }

        // 计算起始X位置（右对齐）
        int visibleWidth = pointsList.size();
        // Right alignment example: 100 samples, width 512 and maxPoints 256 give startX = 512 -
        // 200 = 312.
        int startX = (int) (width - visibleWidth * ((float) width / maxPoints));

        // 绘制波形线
        int prevX = 0, prevY = 0;
        float prevValue = 0;
        for (int i = 0; i < pointsList.size(); i++) {
            float value = pointsList.get(i);
            int x = (int) (startX + i * ((float) width / maxPoints));
            int y = (int) (height / 2f - value * yScale);

            // A segment is skipped if either endpoint is NaN, which leaves a gap where a channel
            // had no value.
            if (i > 0 && !Float.isNaN(prevValue) && !Float.isNaN(value)) {
                g2d.drawLine(prevX, prevY, x, y);
            }

            prevX = x;
            prevY = y;
            prevValue = value;
        }
    }
}
