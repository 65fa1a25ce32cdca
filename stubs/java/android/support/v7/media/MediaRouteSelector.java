/* Stand-in for the support library's media router (android.support.v7.media.MediaRouteSelector): the control categories a route must offer. */
package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouteSelector {
    public static final MediaRouteSelector EMPTY = new MediaRouteSelector(Collections.<String>emptyList());

    private final List<String> categories;

    MediaRouteSelector(List<String> categories) {
        this.categories = categories;
    }

    public List<String> getControlCategories() {
        return categories;
    }

    public boolean isEmpty() {
        return categories.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MediaRouteSelector && ((MediaRouteSelector) o).categories.equals(categories);
    }

    @Override
    public int hashCode() {
        return categories.hashCode();
    }

    public static final class Builder {
        private final List<String> categories = new ArrayList<>();

        public Builder addControlCategory(String category) {
            // The support library throws IllegalArgumentException on a null category; this stub
            // accepts null.
            if (!categories.contains(category)) categories.add(category);
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<>(categories));
        }
    }
}
