package com.apptimize;

public class qr implements m_
{
    public static int b;

    private static final String[] a;

    static {
        String[] encoded = { "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 85;
                        break;
                    case 1:
                        key = 88;
                        break;
                    case 2:
                        key = 122;
                        break;
                    case 3:
                        key = 77;
                        break;
                    default:
                        key = 94;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        a = decoded;
    }

    @Override
    public void a() {
        Logger3.debug(a[1], a[0]);
    }
}
