/*
 * Turns hex-string temperature packets into DeviceTempBean objects, taken either from advertising
 * data found by markers or from a packet received over a connection. Both parsers verify a
 * checksum, read little-endian 16-bit raw values scaled by 0.005, and compute a derived
 * temperature only when the wear byte is not 1. That value comes from one exp4j expression in x
 * (environment temperature) and y (the first temperature). The expression is kept in a static
 * field shared by every call and is built lazily by initExCalc.
 */
package com.teldebex.yyzdwristband.utils;

import android.util.Log;

import com.teldebex.yyzdwristband.MyApplocation;
import com.teldebex.yyzdwristband.bean.DeviceTempBean;

import java.math.BigDecimal;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

public class DeviceDataPaserUtil {
    /**
     * Null until initExCalc runs; the parsers build it on first need, and each evaluation
     * overwrites its x and y.
     */
    private static Expression exCalc;

    public static void initExCalc(String calculationfix){
        // An empty argument falls back to the expression text in the settings bean, and then to
        // the built-in string.
        if(StringUtils.isEmpty(calculationfix)){
            calculationfix = MyApplocation.getInstance().getSettingBean().getCalculationfix();
        }
        if(StringUtils.isEmpty(calculationfix)){
            calculationfix = "ZJhoe61izRvjPQxvb4ez+X4EJdYZH2WBYBIgG5hNbp8oqQmbABgmT2ty+82dJZ\\/56i9URFFcn8Vk03CKjoNmWOxtPGX6bgrXChVQhuhGAwDEUu5A92wl52qhvQ1aF3jCcNmB1xOgMFaOub76qGb\\/6L0jEz4vHE\\/bBNUdZqjd7WjLsNuDQxzy9IxJ3snZMESHt44YtirkqnKktmDUSakUefkjzIuYY\\/t4omKNfXpu8JkelsIlg3l\\/ueBCzlLNtIHGpJ11zSrYPG+WwpX7+Ap1\\/MLMEgSYw78PNHiVl2toTxgbhw\\/U+nl\\/IhtO3O1a+oInSgM+wLESplS\\/y5hANEmvQQ==";
        }
        // Whichever text is chosen passes through RSAUtils.decryptByPublicAndUrlDecode before
        // parsing, so it must be in that encoded form.
        calculationfix = RSAUtils.decryptByPublicAndUrlDecode(calculationfix);
        exCalc = new ExpressionBuilder(calculationfix)
                .variables("x","y").build();
    }




    public static DeviceTempBean parseFilterTempData(String originData,String deviceType){
        if(StringUtils.isEmpty(originData)){
            return null;
        }
        if(originData.length() < 34){
            Log.i("DeviceDataPaserUtil",originData+",length false");
            return null;
        }
        // In advertising data the B8 byte comes just before this data, so it is put back before
        // the XOR check runs over the whole packet.
        String checkPack ="B8" + originData;
        if(HexUtil.checkXor(HexUtil.hexStringToBytes(checkPack)) == false){
            Log.i("DeviceDataPaserUtil",originData+",check false");
            return null;
        }
        DeviceTempBean tempBean = new DeviceTempBean();
        // Bytes are little-endian, so "2C1D" reads as 0x1D2C = 7468, and 7468 * 0.005 gives 37.34.
        int rawValue = Integer.parseInt((originData.substring(2,4)+originData.substring(0,2)),16);
        BigDecimal bsTempBig = new BigDecimal(rawValue*0.005);
        tempBean.setBsTemp(bsTempBig.floatValue());
        tempBean.setDetecTime(StringUtils.getNowDateTime());
        rawValue = Integer.parseInt(originData.substring(12,14),16);
        // A wear byte of 1 becomes 0, and any other value becomes 1.
        tempBean.setIsWear(rawValue==1?0:1);
        rawValue = Integer.parseInt((originData.substring(16,18)+originData.substring(14,16)),16);
        BigDecimal envTemp = new BigDecimal(rawValue*0.005);
        tempBean.setEnvTemp(envTemp.floatValue());
        rawValue = Integer.parseInt((originData.substring(20,22)+originData.substring(18,20)),16);
        tempBean.setEnvhumidity(rawValue);
        rawValue = Integer.parseInt(originData.substring(32,34),16);
        tempBean.setPower(rawValue);
        if(tempBean.getIsWear() == 1) {
            if (exCalc == null) {
                initExCalc(null);
            }
            Expression e = exCalc.setVariable("x", envTemp.doubleValue())
                    .setVariable("y", bsTempBig.doubleValue());

            double result = e.evaluate();
            // Humidity adds a step to the result: 60-69 adds 0.1, 70-79 adds 0.2, and 80 or more
            // adds 0.3. For example, 65 (0x41) gives +0.1.
            if (tempBean.getEnvhumidity() >= 60 && tempBean.getEnvhumidity() < 70) {
                result = result + 0.1;
            } else if (tempBean.getEnvhumidity() >= 70 && tempBean.getEnvhumidity() < 80) {
                result = result + 0.2;
            } else if (tempBean.getEnvhumidity() >= 80) {
                result = result + 0.3;
            }
            tempBean.setBiTemp((float) result);
        }
        tempBean.setPack(originData);
        tempBean.setDeviceType(deviceType);
        return tempBean;
    }


    public static DeviceTempBean parseNoFilterTempData(String originData){
        if(StringUtils.isEmpty(originData)){
            return null;
        }
        DeviceTempBean tempBean = null;
        // Packets that start with 689F, end with 16 and are at most 26 characters long are taken
        // as connected-device data; anything else is searched for advertising markers.
        if(originData.startsWith("689F") && originData.endsWith("16")
                && originData.length() <= 26){
            tempBean = parseConnectedTempData(originData);
        }else {
            int tmpIndex = originData.indexOf("14FFB8");
            // The 14FFB8 marker must be followed by 36 characters (18 bytes), which become the
            // packet passed to parseFilterTempData.
            if(tmpIndex < 0 || tmpIndex + 6 + 36 > originData.length()){
                return null;
            }
            tmpIndex = tmpIndex + 6;
            String packData = originData.substring(tmpIndex, tmpIndex + 36);
            Log.i("BleScanService",packData);

            tmpIndex = originData.indexOf("0BFFB6");
            if(tmpIndex < 0 || tmpIndex + 6 + 4 > originData.length()){
                return null;
            }
            tmpIndex = tmpIndex + 6;
            // The two bytes after the 0BFFB6 marker are swapped to form the device type, so "0102"
            // yields "0201".
            String deviceType = originData.substring(tmpIndex + 2, tmpIndex + 4) + originData.substring(tmpIndex, tmpIndex + 2);

            tempBean = parseFilterTempData(packData,deviceType);
        }
        return tempBean;
    }

    /**
     * Parses a packet received from a connected device; the byte before the
     * last two is a sum check over everything before it.
     */
    private static DeviceTempBean parseConnectedTempData(String originData){
        if(StringUtils.isEmpty(originData)){
            return null;
        }
        int dataSize = originData.length();
        if(dataSize < 20){
            Log.i("DeviceDataPaserUtil",originData+",length false");
            return null;
        }
        String checkData = originData.substring(0,dataSize-4);
        String expectedSum = HexUtil.sumCheckByHex(checkData) ;
        String receivedSum = originData.substring(dataSize-4,dataSize-2);
        if(expectedSum.equalsIgnoreCase(receivedSum) == false){
            Log.i("DeviceDataPaserUtil",originData+",check false");
            return null;
        }
        DeviceTempBean tempBean = new DeviceTempBean();
        // Fields sit at different offsets from the advertised layout: temperature at characters
        // 8-11, power at 12-13, wear at 14-15 and environment temperature at 16-19.
        int rawValue = Integer.parseInt((originData.substring(10,12)+originData.substring(8,10)),16);
        BigDecimal bsTempBig = new BigDecimal(rawValue*0.005);
        tempBean.setBsTemp(bsTempBig.floatValue());
        tempBean.setDetecTime(StringUtils.getNowDateTime());
        rawValue = Integer.parseInt(originData.substring(12,14),16);
        tempBean.setPower(rawValue);
        rawValue = Integer.parseInt(originData.substring(14,16),16);
        tempBean.setIsWear(rawValue==1?0:1);
        rawValue = Integer.parseInt((originData.substring(18,20)+originData.substring(16,18)),16);
        BigDecimal envTemp = new BigDecimal(rawValue*0.005);
        tempBean.setEnvTemp(envTemp.floatValue());
        // Humidity is read only from packets longer than 24 characters; otherwise it keeps the
        // bean's default.
        if(dataSize > 24){
            rawValue = Integer.parseInt(originData.substring(20,22),16);
            tempBean.setEnvhumidity(rawValue);
        }
        if(tempBean.getIsWear() == 1) {
            if (exCalc == null) {
                initExCalc(null);
            }
            Expression e = exCalc.setVariable("x", envTemp.doubleValue())
                    .setVariable("y", bsTempBig.doubleValue());

            // Unlike the advertised path, no humidity step is added here.
            double result = e.evaluate();
            tempBean.setBiTemp((float) result);
        }
        tempBean.setPack(originData);
        tempBean.setDeviceType("");
        return tempBean;
    }

}
