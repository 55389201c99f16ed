/*
 * Nests two levels of lists: each group (Class1Bean) holds its categories (Class2Bean). Each
 * category has an integer id, a name and a fee kept as a string.
 */
package com.talsatec.mtll.views.model;

import java.util.List;

/**
 * Answer to getclass: the image groups (class1: VIP, GIF, still) and, in each, its categories (class2) with
 * their fee.
 */
public class ImageBaseBean extends BaseBean {
    private List<Class1Bean> class1;

    public List<Class1Bean> getClass1() {
        return class1;
    }

    public static class Class1Bean {
        private List<Class2Bean> class2;

        public List<Class2Bean> getClass2() {
            return class2;
        }
    }

    /**
     * One category; fee is text, so callers parse it if they need a number.
     */
    public static class Class2Bean {
        private int id2;
        private String name2;
        private String fee;

        public int getId2() {
            return id2;
        }

        public String getName2() {
            return name2;
        }

        public String getFee() {
            return fee;
        }
    }
}
