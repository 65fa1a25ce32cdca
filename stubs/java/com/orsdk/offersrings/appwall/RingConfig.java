// Stand-in for the offers rings SDK's RingConfig (com.orsdk.offersrings.appwall): how a ring looks.
package com.orsdk.offersrings.appwall;

public class RingConfig {
    int ringIndex;
    int iconSize;
    int rows;
    int columns;
    int spacing;
    String backgroundColor;
    String[] gradientColors;
    String[] textColors;
    String copyTextColor;
    String titleColor;

    public static class Builder {
        private final RingConfig config = new RingConfig();

        public Builder setRingIndex(int index) {
            config.ringIndex = index;
            return this;
        }

        public Builder setIconSize(int size) {
            config.iconSize = size;
            return this;
        }

        public Builder setBackgroundColor(String color) {
            config.backgroundColor = color;
            return this;
        }

        public Builder setGradientColors(String start, String end) {
            config.gradientColors = new String[]{start, end};
            return this;
        }

        public Builder setTextColors(String title, String text) {
            config.textColors = new String[]{title, text};
            return this;
        }

        public Builder setCopyTextColor(String color) {
            config.copyTextColor = color;
            return this;
        }

        public Builder setTitleColor(String color) {
            config.titleColor = color;
            return this;
        }

        public Builder setRows(int rows) {
            config.rows = rows;
            return this;
        }

        public Builder setColumns(int columns) {
            config.columns = columns;
            return this;
        }

        public Builder setSpacing(int spacing) {
            config.spacing = spacing;
            return this;
        }

        public RingConfig build() {
            return config;
        }
    }
}
