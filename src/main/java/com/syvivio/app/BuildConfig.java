package com.syvivio.app;

public final class BuildConfig {
    public static final String SERVER_URL = "https://server.example";
    public static final String SIGNER = "f9ac0c7828dcd35553518789579a3f299821ad3267e63f319fa54d16f05c14a2";
    public static final String PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAqhYtbzG1tner38FfJeKXsl7+13qT1aSJdhpTaeyXZbuStvzp/0ZsPyTRK5+5i9g3T3B9vkG5PA3n+QvozpwesCtmpYpTAgbav/F4g0NgBK/7BNUmkvlXB2N4W6jz4dHvrOKg1hfppsUdMkJw4NUU268t5CaPpaO1Fw2GYF9oxo/qYZTuVwNyWoKBztU4qwkH41YJDVn7E0knVezrqZVJFt3+xssSECpe4ZLWK5mN9HkJPZ95RfxCO3o2ZbLmdw+dKv/5ENU/je2oY/ZR8SxaHPAiceQyDau+BY7yxp84hdyyNrf/1fDm1ovoGS+q4w0QMUYGEKi6bJ46c3hHHK4e57nHCuDxVHHdmqnkcu6OKfgDuPOwQHC/M4GLlVL7gkqW7qe4qt82kk4DYOiWyog+4ZWpyNWdbfJLH1U9gXs8U6c5DTSyUwaB1Mg8vRjOX3zSWp7iABvxtHet5gXUs76ryC2YPPrh3S51Nkdez20dX5S4qzBxNhOr+ticV896CLCjAgMBAAE=";
    public static final boolean DEV = false;
}
