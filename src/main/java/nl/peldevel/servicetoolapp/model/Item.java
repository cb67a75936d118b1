/*
 * Immutable parameter metadata whose fields are all strings, including the limits, default and
 * step. The constructor is private, so an Item is made only by ItemBuilder.build. toBuilder copies
 * every field into a new builder, so a variant is made by changing some fields and building again
 * while the original stays as it was. Fields that are never set stay null.
 */
package nl.peldevel.servicetoolapp.model;

/**
 * Item describes parameter meta info.
 */
public class Item {
    private final String title;
    private final String subtitle;
    private final String unit;
    /**
     * The limits, default and step are kept as text; nothing here parses them or checks that the
     * default lies between the limits.
     */
    private final String minValue;
    private final String maxValue;
    private final String defaultValue;
    private final String step;
    private final String group;
    private final String category;
    private final String description;
    private final String format;


    public String getTitle() {
        return title;
    }


    public String getSubtitle() {
        return subtitle;
    }


    public String getDefaultValue() {
        return defaultValue;
    }


    public String getMaxValue() {
        return maxValue;
    }


    public String getMinValue() {
        return minValue;
    }


    public String getUnit() {
        return unit;
    }


    public String getFormat() {
        return format;
    }


    public String getStep() {
        return step;
    }


    public String getCategory() {
        return category;
    }


    public String getGroup() {
        return group;
    }


    public String getDescription() {
        return description;
    }


    /**
     * Copies each builder field, so changing the builder after build does not affect the Item
     * already built.
     */
    private Item(ItemBuilder builder) {
        title = builder.title;
        subtitle = builder.subtitle;
        unit = builder.unit;
        format = builder.format;
        minValue = builder.minValue;
        maxValue = builder.maxValue;
        defaultValue = builder.defaultValue;
        step = builder.step;
        group = builder.group;
        category = builder.category;
        description = builder.description;
    }


    /**
     * The new builder is separate from this Item, so its setters never change this instance.
     */
    public ItemBuilder toBuilder() {
        ItemBuilder builder = new ItemBuilder();
        builder.title = title;
        builder.subtitle = subtitle;
        builder.unit = unit;
        builder.format = format;
        builder.minValue = minValue;
        builder.maxValue = maxValue;
        builder.defaultValue = defaultValue;
        builder.step = step;
        builder.group = group;
        builder.category = category;
        builder.description = description;
        return builder;
    }


    /**
     * Each setter returns the builder for chaining. Each build makes a new Item from the current
     * values, so one builder can produce several items.
     */
    public static class ItemBuilder {

        private String title;
        private String subtitle;
        private String unit;
        private String minValue;
        private String maxValue;
        private String defaultValue;
        private String step;
        private String group;
        private String category;
        private String description;
        private String format;


        public Item build() {
            return new Item(this);
        }


        public ItemBuilder setMinValue(String minValue) {
            this.minValue = minValue;
            return this;
        }


        public ItemBuilder setUnit(String unit) {
            this.unit = unit;
            return this;
        }


        public ItemBuilder setFormat(String format) {
            this.format = format;
            return this;
        }


        public ItemBuilder setStep(String step) {
            this.step = step;
            return this;
        }


        public ItemBuilder setCategory(String category) {
            this.category = category;
            return this;
        }


        public ItemBuilder setGroup(String group) {
            this.group = group;
            return this;
        }


        public ItemBuilder setDescription(String description) {
            this.description = description;
            return this;
        }


        /**
         * The argument is named name but is stored as the title.
         */
        public ItemBuilder setTitle(String name) {
            this.title = name;
            return this;
        }


        public ItemBuilder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }


        public ItemBuilder setDefaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }


        public ItemBuilder setMaxValue(String maxValue) {
            this.maxValue = maxValue;
            return this;
        }
    }
}
