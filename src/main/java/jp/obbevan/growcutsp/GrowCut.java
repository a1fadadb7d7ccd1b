/*
 * Segments an image into two labels by growing seed strokes. Red pixels of a stroke bitmap seed
 * label 0 and blue pixels seed label 1. Every other pixel takes the label of the seed with the
 * cheapest 8-connected path, where each step costs the squared RGB difference between neighbours.
 * The constructor loads the pixels and seeds, initializeHeap fills a 1-based binary min-heap of
 * all pixels keyed by distance, and growCut runs a shortest-path sweep over that heap. Two
 * label/distance buffers hold the working pass and the previous result, so setLabel followed by
 * growCut(true) refines an earlier cut; getMask and getResult turn the labels into bitmaps.
 */
package jp.obbevan.growcutsp;

import android.graphics.Bitmap;
import android.graphics.Color;

public class GrowCut {
    /**
     * Marks a pixel that no seed has reached yet; in update mode growCut stops once the smallest
     * popped distance reaches this value.
     */
    private static final int DIST_INF = 195076;
    private static int num_neighbors = 8;

    private Bitmap bitmap = null;
    private Bitmap bitmapResult = null;

    private int width;
    private int height;
    /**
     * Indexed [buffer][y][x]: buffer cindex is the pass being computed and 1 - cindex keeps the
     * previous result. Labels are 0 (red seed), 1 (blue seed) or -1 (unset, written by setLabel).
     */
    private int[][][] label;
    private int[][][] distance;
    private int[] pixels;
    private int[] labelPixels;
    /**
     * 1-based min-heap of pixel indices x + width * y, ordered by distance[cindex]; slot 0 is
     * unused, hence the size width * height + 1. heappos maps each pixel back to its slot, and a
     * slot above heapsize marks a pixel already popped.
     */
    private int[] heap;
    private int[][] heappos;
    private int heapsize;
    private int[] dx;
    private int[] dy;
    /**
     * Only ever assigned 0, so buffer 0 is the working pass and buffer 1 the saved one.
     */
    private int cindex = 0;

    public GrowCut(Bitmap b, Bitmap l) {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }

        if (bitmapResult != null) {
            bitmapResult.recycle();
            bitmapResult = null;
        }

        bitmap = b;
        bitmapResult = null;

        width = bitmap.getWidth();
        height = bitmap.getHeight();

        // The stroke bitmap l must be at least width x height, because its pixels are read with
        // b's dimensions.
        label = new int[2][height][width];
        distance = new int[2][height][width];

        pixels = new int[width * height];
        labelPixels = new int[width * height];

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        l.getPixels(labelPixels, 0, width, 0, 0, width, height);

        heap = new int[width * height + 1];
        heappos = new int[height][width];

        // Offsets of the 8 neighbours: row above, same row, row below; growCut walks them in this
        // order.
        dx = new int[num_neighbors];
        dy = new int[num_neighbors];

        dx[0] = -1;
        dy[0] = -1;
        dx[1] = 0;
        dy[1] = -1;
        dx[2] = 1;
        dy[2] = -1;
        dx[3] = -1;
        dy[3] = 0;
        dx[4] = 1;
        dy[4] = 0;
        dx[5] = -1;
        dy[5] = 1;
        dx[6] = 0;
        dy[6] = 1;
        dx[7] = 1;
        dy[7] = 1;

        cindex = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pix = labelPixels[width * y + x];
                // Red wins over blue when a pixel has both channels, and only unmarked pixels
                // start at DIST_INF.
                if (Color.red(pix) > 0) {
                    label[cindex][y][x] = 0;
                    distance[cindex][y][x] = 0;
                } else if (Color.blue(pix) > 0) {
                    label[cindex][y][x] = 1;
                    distance[cindex][y][x] = 0;
                } else {
                    label[cindex][y][x] = 0;
                    distance[cindex][y][x] = DIST_INF;
                }
            }
        }


    }

    /**
     * Puts every pixel in the heap, seeds (distance 0) first, and returns true only if there is at
     * least one seed. After the constructor or setLabel every non-seed distance is DIST_INF, so
     * this order already satisfies the heap property and no heapify is needed.
     */
    public boolean initializeHeap() {
        boolean success = false;

        heapsize = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (distance[cindex][y][x] == 0) {
                    int index = x + width * y;
                    heapsize++;
                    heap[heapsize] = index;
                    heappos[y][x] = heapsize;
                    success = true;
                }
            }
        }
        // The second pass adds every remaining pixel, so the heap holds width * height entries.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (distance[cindex][y][x] > 0) {
                    int index = x + width * y;
                    heapsize++;
                    heap[heapsize] = index;
                    heappos[y][x] = heapsize;
                }
            }
        }

        return success;
    }

    /**
     * Re-seeds the working buffer from new strokes, comparing each stroke pixel with the previous
     * result: a red pixel already labelled 0 or a blue pixel already labelled 1 is not a seed.
     * Every non-seed gets label -1 and DIST_INF, so only strokes that would change the cut start
     * the next growCut(true).
     */
    public void setLabel(Bitmap l) {
        l.getPixels(labelPixels, 0, width, 0, 0, width, height);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pix = labelPixels[width * y + x];
                if (Color.red(pix) > 0 && label[1 - cindex][y][x] != 0) {
                    label[cindex][y][x] = 0;
                    distance[cindex][y][x] = 0;
                } else if (Color.blue(pix) > 0 && label[1 - cindex][y][x] != 1) {
                    label[cindex][y][x] = 1;
                    distance[cindex][y][x] = 0;
                } else {
                    label[cindex][y][x] = -1;
                    distance[cindex][y][x] = DIST_INF;
                }
            }
        }

    }

    /**
     * Pops pixels in increasing distance and relaxes their neighbours, as in Dijkstra's algorithm,
     * so each reached pixel ends with the label of its cheapest seed. Always returns true.
     */
    public boolean growCut(boolean updateFlag) {
        while (heapsize > 0) {
            int k = heap[1];
            int y = k / width;
            int x = k % width;
            // Moving the popped entry to the last slot and shrinking heapsize leaves that pixel's
            // heappos above heapsize, which the neighbour loop uses to skip it.
            swap(1, heapsize);
            heapsize--;
            if (heapsize > 0) downheap(1);

            // In update mode the sweep stops at the first unreached pixel. A pixel whose new path
            // costs more than in the previous result takes back its old distance and label and is
            // not expanded.
            if (updateFlag) {
                if (distance[cindex][y][x] >= DIST_INF) break;
                if (distance[cindex][y][x] > distance[1 - cindex][y][x]) {
                    distance[cindex][y][x] = distance[1 - cindex][y][x];
                    label[cindex][y][x] = label[1 - cindex][y][x];
                    continue;
                }
            }

            int pix = pixels[width * y + x];
            int R = Color.red(pix);
            int G = Color.green(pix);
            int B = Color.blue(pix);

            for (int i = 0; i < num_neighbors; i++) {
                int xn = x + dx[i];
                int yn = y + dy[i];

                if (xn < 0 || xn >= width || yn < 0 || yn >= height) continue;
                // skip neighbours already taken out of the heap
                if (heappos[yn][xn] > heapsize) continue;

                pix = pixels[width * yn + xn];
                int R2 = R - Color.red(pix);
                int G2 = G - Color.green(pix);
                int B2 = B - Color.blue(pix);

                // Example: a pixel (200,100,50) at distance 0 and a neighbour (190,110,50) give 0
                // + 100 + 100 + 0 = 200.
                int dist = distance[cindex][y][x] + (R2 * R2) + (G2 * G2) + (B2 * B2);

                if (dist < distance[cindex][yn][xn]) {
                    distance[cindex][yn][xn] = dist;
                    label[cindex][yn][xn] = label[cindex][y][x];
                    // A distance can only decrease here, so sifting up is enough to restore the
                    // heap.
                    upheap(heappos[yn][xn]);
                }

            }
        }

        // Merge step: pixels reached in this pass overwrite the previous buffer, then the merged
        // buffer is copied back, so unreached pixels keep their earlier label and distance.
        if (updateFlag) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (distance[cindex][y][x] < DIST_INF) {
                        distance[1 - cindex][y][x] = distance[cindex][y][x];
                        label[1 - cindex][y][x] = label[cindex][y][x];
                    }
                }
            }

            for (int y = 0; y < height; y++) {
                System.arraycopy(label[1 - cindex][y], 0, label[cindex][y], 0, width);
                System.arraycopy(distance[1 - cindex][y], 0, distance[cindex][y], 0, width);
            }
        }

        // Saves the result as the previous buffer for the next setLabel and update pass.
        for (int y = 0; y < height; y++) {
            System.arraycopy(label[cindex][y], 0, label[1 - cindex][y], 0, width);
            System.arraycopy(distance[cindex][y], 0, distance[1 - cindex][y], 0, width);
        }

        return true;
    }

    /**
     * Paints label 0 black at alpha 160 and leaves every other label fully transparent, so the
     * mask darkens the removed region when drawn over the image.
     */
    public Bitmap getMask() {
        int[] resultPixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (label[cindex][y][x] == 0) {
                    resultPixels[width * y + x] = Color.argb(160, 0, 0, 0);
                } else {
                    resultPixels[width * y + x] = Color.argb(0, 0, 0, 0);
                }
            }
        }
        bitmapResult = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmapResult.setPixels(resultPixels, 0, width, 0, 0, width, height);
        return bitmapResult;
    }

    /**
     * Keeps the original colour, fully opaque, wherever the label is not 0 (including -1), and
     * makes label-0 pixels transparent.
     */
    public Bitmap getResult() {
        int[] resultPixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (label[cindex][y][x] != 0) {
                    int pix = pixels[width * y + x];
                    int R = Color.red(pix);
                    int G = Color.green(pix);
                    int B = Color.blue(pix);
                    resultPixels[width * y + x] = Color.argb(255, R, G, B);
                } else {
                    resultPixels[width * y + x] = Color.argb(0, 0, 0, 0);
                }
            }
        }
        bitmapResult = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmapResult.setPixels(resultPixels, 0, width, 0, 0, width, height);
        return bitmapResult;
    }

    /**
     * Updates both positions in heappos before swapping the entries, keeping heap and heappos
     * consistent.
     */
    private void swap(int k1, int k2) {
        int y1 = heap[k1] / width;
        int x1 = heap[k1] % width;
        int y2 = heap[k2] / width;
        int x2 = heap[k2] % width;
        heappos[y1][x1] = k2;
        heappos[y2][x2] = k1;
        int t = heap[k1];
        heap[k1] = heap[k2];
        heap[k2] = t;
    }

    private void upheap(int k) {
        // Sifts up while the entry is strictly smaller than its parent at k / 2; ties stay in
        // place.
        while (k > 1) {
            int j = k / 2;
            int y1 = heap[k] / width;
            int x1 = heap[k] % width;
            int y2 = heap[j] / width;
            int x2 = heap[j] % width;
            if (distance[cindex][y1][x1] < distance[cindex][y2][x2]) {
                swap(k, j);
            } else {
                break;
            }
            k = j;
        }
    }

    private void downheap(int k) {
        // Runs while slot k has a left child. It picks the smaller child, taking the left one on
        // ties or when there is no right child, and stops once the parent is no larger than that
        // child.
        while (k <= heapsize / 2) {
            int j = k * 2;
            int y = heap[k] / width;
            int x = heap[k] % width;
            int d1 = distance[cindex][y][x];
            y = heap[j] / width;
            x = heap[j] % width;
            int d2 = distance[cindex][y][x];
            int d = d2;
            if (j < heapsize) {
                y = heap[j + 1] / width;
                x = heap[j + 1] % width;
                int d3 = distance[cindex][y][x];
                if (d3 < d2) {
                    d = d3;
                    j++;
                }
            }
            if (d1 <= d) {
                break;
            } else {
                swap(k, j);
            }
            k = j;
        }
    }
}
