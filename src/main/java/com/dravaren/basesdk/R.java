package com.dravaren.basesdk;

public final class R {

    private R() {
    }

    public static final class raw {
        public static final int config = 0x7f0c0000;
        public static final int gc1034 = 0x7f0c0001;
        public static final int lw45 = 0x7f0c0002;

        private raw() {
        }
    }

    public static final class xml {
        public static final int network_security_config = 0x7f100002;

        private xml() {
        }
    }
}
