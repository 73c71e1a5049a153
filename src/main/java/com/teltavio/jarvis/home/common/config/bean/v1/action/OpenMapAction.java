/*
 * Configures a map view by latitude, longitude and zoom, all kept as strings that pass through
 * both resolution steps. boot resolves each of the three in place through the TemplateResolver.
 * copyAndEvaluate evaluates each in the ScopeContext into a new Data. toJson writes all three
 * pairs and substitutes a zoom of 10 when none is set.
 */
package com.teltavio.jarvis.home.common.config.bean.v1.action;

import com.teltavio.jarvis.home.common.config.TemplateResolver;
import com.teltavio.jarvis.home.common.config.NameLookup;
import com.teltavio.jarvis.home.common.config.bean.v1.AbstractAction;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class OpenMapAction extends AbstractAction {
    public final static String ACTION_NAME = "OpenMap";

    public OpenMapAction.Data getActionData() {
        return (OpenMapAction.Data) actionData;
    }

    public void setActionData(OpenMapAction.Data actionData) {
        this.actionData = actionData;
    }

    public static class Data extends AbstractData<OpenMapAction.Data> {
        /**
         * Held as text rather than numbers, so no range or format check happens in this class.
         */
        private String latitude;
        private String longitude;
        private String zoom;

        public String getLatitude() {
            return latitude;
        }

        public void setLatitude(String latitude) {
            this.latitude = latitude;
        }

        public String getLongitude() {
            return longitude;
        }

        public void setLongitude(String longitude) {
            this.longitude = longitude;
        }

        public String getZoom() {
            return zoom;
        }

        public void setZoom(String zoom) {
            this.zoom = zoom;
        }

        @Override
        public void boot(TemplateResolver resolver) {
            latitude = resolver.resolve(latitude);
            longitude = resolver.resolve(longitude);
            zoom = resolver.resolve(zoom);
        }

        @Override
        public void updateReferences(NameLookup nameLookup) {

        }

        @Override
        public OpenMapAction.Data copyAndEvaluate(Logger logger, ScopeContext scopeContext) {
            OpenMapAction.Data data = new OpenMapAction.Data();
            data.setLatitude(scopeContext.evaluateValue(logger, getLatitude()));
            data.setLongitude(scopeContext.evaluateValue(logger, getLongitude()));
            data.setZoom(scopeContext.evaluateValue(logger, getZoom()));

            return data;
        }

        @Override
        public String toJson() {
            // With latitude 48.1, longitude 11.5 and no zoom, the output is "latitude":"48.1",
            // "longitude":"11.5", "zoom":"10". A set zoom of 15 gives "zoom":"15" instead.
            return "\"latitude\":\"" + latitude + "\", " +
                    "\"longitude\":\"" + longitude + "\"" +
                    (zoom == null ? ", \"zoom\":\"10\"" : ", \"zoom\":\"" + zoom + "\"");
        }
    }

}
