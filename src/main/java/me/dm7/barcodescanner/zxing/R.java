package me.dm7.barcodescanner.zxing;

public final class R {

    public static final class styleable {

        public static final int[] BarcodeScannerView = {me.dm7.barcodescanner.zxing.R.attr.shouldScaleToFill};
        public static final int BarcodeScannerView_shouldScaleToFill = 0;
    }

    public static final class integer {

        public static final int viewfinder_border_length = 0x7f0a0000;
        public static final int viewfinder_border_width = 0x7f0a0001;
    }

    public static final class color {

        public static final int viewfinder_border = 0x7f0c0045;
        public static final int viewfinder_laser = 0x7f0c0047;
        public static final int viewfinder_mask = 0x7f0c0048;
    }

    public static final class attr {

        public static final int shouldScaleToFill = 0x7f010094;
    }
}
