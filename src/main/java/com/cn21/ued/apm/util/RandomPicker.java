/*
 * Keeps a list of distinct strings in AppState.randomItems and picks one at random, using the list
 * itself as the lock for every read and write; an empty list or any error gives "".
 */
package com.cn21.ued.apm.util;

import com.cn21.ued.apm.config.AppState;

import java.util.Random;

public class RandomPicker {

    public static void addItem(String item) {
        try {
            synchronized (AppState.randomItems) {
                // contains makes the add idempotent: adding "a" twice leaves one entry.
                if (!AppState.randomItems.contains(item)) {
                    AppState.randomItems.add(item);
                }
            }
        } catch (final Exception e) {
            LogUtil.Logger.error("uxSDK", LogUtil.Logger.getStackTraceString(e));
        } catch (final Throwable t) {
            LogUtil.Logger.error("uxSDK", LogUtil.Logger.getStackTraceString(t));
        }

    }

    public static String randomItem() {
        synchronized (AppState.randomItems) {
            try {
                if (AppState.randomItems.size() <= 0) {
                    return "";
                }
                return AppState.randomItems.get(randomIndex());
            } catch (final Exception e) {
                LogUtil.Logger.error("uxSDK", LogUtil.Logger.getStackTraceString(e));
            } catch (final Throwable t) {
                LogUtil.Logger.error("uxSDK", LogUtil.Logger.getStackTraceString(t));
            }
            return "";
        }
    }

    /**
     * Called while randomItem already holds the list's monitor, so this lock is re-entered; with
     * three items, nextInt(3) gives an index from 0 to 2.
     */
    private static int randomIndex() {
        synchronized (AppState.randomItems) {
            final Random rand = new Random();
            return rand.nextInt(AppState.randomItems.size());
        }
    }
}
