package com.elritia.hockey2019.resources;

public final class R
{
    private R()
    {
    }

    public static final class drawable
    {
        private drawable()
        {
        }
        public static final int ic_large_notification = 2131165367;
        public static final int ic_notification = 2131165371;
    }
}
