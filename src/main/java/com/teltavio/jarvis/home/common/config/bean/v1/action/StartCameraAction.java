/*
 * Holds the settings for an action that starts a camera: refresh interval, choice of front camera,
 * orientation, and preferred picture width and height. boot and updateReferences do nothing,
 * because no field holds a template or a reference. copyAndEvaluate copies the five values into a
 * new Data without any scope evaluation. toJson writes each value as a quoted member.
 */
package com.teltavio.jarvis.home.common.config.bean.v1.action;

import com.teltavio.jarvis.home.common.config.bean.v1.AbstractAction;
import com.teltavio.jarvis.home.common.config.TemplateResolver;
import com.teltavio.jarvis.home.common.config.NameLookup;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

import lombok.NoArgsConstructor;

public class StartCameraAction extends AbstractAction {
    public static final String ACTION_NAME = "StartCamera";

    @Override
    public Data getActionData() {
        return (Data) actionData;
    }

    public void setActionData(Data actionData) {
        this.actionData = actionData;
    }

    /**
     * Every field uses a wrapper type, so a setting absent from the loaded configuration stays
     * null and can be told apart from 0 or false.
     */
    @NoArgsConstructor
    public static class Data extends AbstractAction.AbstractData<Data> {
        /**
         * Refresh interval of the camera.
         */
        private Integer refresh;
        /**
         * Which Camera to use.
         */
        private Boolean useFrontCamera;
        /**
         * Orientation of the picture.
         */
        private Integer orientation;
        /**
         * Preferred picture width.
         */
        private Integer width;
        /**
         * Preferred picture height.
         */
        private Integer height;


        public Boolean getUseFrontCamera() {
            return useFrontCamera;
        }

        public void setUseFrontCamera(Boolean useFrontCamera) {
            this.useFrontCamera = useFrontCamera;
        }

        public Integer getOrientation() {
            return orientation;
        }

        public void setOrientation(Integer orientation) {
            this.orientation = orientation;
        }

        public Integer getWidth() {
            return width;
        }

        public void setWidth(Integer width) {
            this.width = width;
        }

        public Integer getHeight() {
            return height;
        }

        public void setHeight(Integer height) {
            this.height = height;
        }

        public Integer getRefresh() {
            return refresh;
        }



        public void setRefresh(Integer refresh) {
            this.refresh = refresh;
        }

        @Override
        public String toJson() {
            // Each value is quoted whatever its type, so width 640 gives "width":"640" and an
            // unset field gives "null" in quotes.
            return
                    "\"refresh\":\"" + refresh + "\", " +
                            "\"useFrontCamera\":\"" + useFrontCamera + "\", " +
                            "\"orientation\":\"" + orientation + "\", " +
                            "\"width\":\"" + width + "\", " +
                            "\"height\":\"" + height +
                            "\"";

        }


        /**
         * No String fields exist, so there is nothing to resolve from templates.
         */
        @Override
        public void boot(TemplateResolver myResolver) {

        }

        @Override
        public void updateReferences(NameLookup lookup) {
            // No references.
        }

        /**
         * Copy and evaluate script variables by implementing this method.
         */
        @Override
        public Data copyAndEvaluate(Logger logger, ScopeContext scopeContext) {
            // Integer and Boolean values are immutable, so sharing them gives a copy that later
            // setter calls on this instance do not affect.
            Data copy = new Data();
            copy.setRefresh(getRefresh());
            copy.setHeight(getHeight());
            copy.setWidth(getWidth());
            copy.setOrientation(getOrientation());
            copy.setUseFrontCamera(getUseFrontCamera());

            return copy;
        }
    }
}
