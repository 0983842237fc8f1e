/*
 * Mirrors the JSON of a title-bar request, nesting for nesting, with each field name equal to its
 * JSON key. The class exposes only getters (plus setType), so its values come from parsing. The
 * left and right buttons share RightBean's fields, and the title view adds the search callbacks.
 */
package com.belvalin.android.healthcity_wonders.entity;

/**
 * The title bar a page asks for with "setHeader" (JSON read by Gson): type ("init" clears the bar
 * first), left and right buttons and the title view (a title or a search field).
 */
public class HeaderEntity {
    private String type;
    private LeftBean left;
    private RightBean right;
    private TitleViewBean titleView;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public LeftBean getLeft() {
        return left;
    }

    public RightBean getRight() {
        return right;
    }

    public TitleViewBean getTitleView() {
        return titleView;
    }

    /** The left button: a right one that may also name the page its back goes to. */
    public static class LeftBean extends RightBean {
        /**
         * Only LeftBean declares this field, so only the left button's JSON can carry a backUrl;
         * its other fields are inherited from RightBean.
         */
        private String backUrl;

        public String getBackUrl() {
            return backUrl;
        }
    }

    public static class RightBean {
        private String type;
        private String title;
        private String imgName;
        private String imgUrl;
        /**
         * A primitive, so a button whose JSON has no "mark" key reads as false rather than null.
         */
        private boolean mark;
        private String callBackMethod;

        public String getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public String getImgName() {
            return imgName;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public boolean isMark() {
            return mark;
        }

        public String getCallBackMethod() {
            return callBackMethod;
        }
    }

    public static class TitleViewBean {
        private String type;
        private String title;
        private String placeholder;
        private String callBackMethod;
        private SearchMethodsBean searchMethods;

        public String getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public String getPlaceholder() {
            return placeholder;
        }

        public String getCallBackMethod() {
            return callBackMethod;
        }

        public SearchMethodsBean getSearchMethods() {
            return searchMethods;
        }

        public static class SearchMethodsBean {
            /**
             * These lower-case names are the JSON keys themselves; renaming a field stops its key
             * from being read.
             */
            private String editingdidbegin;
            private String editingdidend;
            private String editingchanged;

            public String getEditingdidbegin() {
                return editingdidbegin;
            }

            public String getEditingdidend() {
                return editingdidend;
            }

            public String getEditingchanged() {
                return editingchanged;
            }
        }
    }
}
