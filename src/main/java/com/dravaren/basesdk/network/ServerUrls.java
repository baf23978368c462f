/*
 * Builds the base URLs of three backends (cloud, BRS and client API) by choosing a host from
 * SERVER_ENV and then letting onServer swap that host for the bantong.server system property when
 * it is set. With SERVER_ENV fixed at 0, each getter takes its default https branch.
 */
package com.dravaren.basesdk.network;

/**
 * 服务器接口地址
 */
class ServerUrls {

    /**
     * 服务器环境
     */
    private static final int SERVER_ENV = 0;

    /**
     * CLOUD 获取
     */
    static String getCloudBaseUrl(){
        String baseUrl;
        switch (SERVER_ENV){
            case 1:
            case 2:
                baseUrl = "http://cloud-api1.vendor-cn.example/api-cloud/";
                break;
            default:
                baseUrl = "https://cloud-api1.vendor.example/api-cloud/";
                break;
        }
        return onServer(baseUrl);
    }

    /**
     * BRS 获取
     */
    static String getBrsBaseUrl(){
        String baseUrl;
        switch (SERVER_ENV){
            case 1:
            case 2:
                baseUrl = "http://brs-api1.vendor-cn.example/api-brs/";
                break;
            default:
                baseUrl = "https://brs-api1.vendor.example/api-brs/";
                break;
        }
        return onServer(baseUrl);
    }

    /**
     * CLIENT获取
     */
    static String getApiBaseUrl(){
        String baseUrl;
        switch (SERVER_ENV){
            case 1:
            case 2:
                baseUrl = "http://client-api1.vendor-cn.example/api-client/";
                break;
            default:
                baseUrl = "https://client-api1.vendor.example/api-client/";
                break;
        }
        return onServer(baseUrl);
    }

    /**
     * The system property bantong.server (such as http://127.0.0.1:8765) replaces the host of a
     * base URL and keeps its path; unset, the URL stays.
     */
    static String onServer(String baseUrl) {
        String server = System.getProperty("bantong.server");
        return server == null ? baseUrl : server + baseUrl.substring(baseUrl.indexOf('/', "https://".length()));
    }

}
