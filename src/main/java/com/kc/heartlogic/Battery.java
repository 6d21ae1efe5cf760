/*
 * Converts coin cell voltages in millivolts to charge levels and clamps readings to the valid
 * range. HAS_DOUBLE_COIN_CELL is fixed once at class load from the PCB version in LibConfig, so a
 * later setPCBVersion call does not change which table or limits apply.
 */
package com.kc.heartlogic;

public abstract class Battery {
    public static final boolean HAS_DOUBLE_COIN_CELL = LibConfig.PCBVerIsInUsed();
    public static final int CoinCellMaxVoltage =  HAS_DOUBLE_COIN_CELL?2950
                                                : 3000;
    public static final int CoinCellMinVoltage = HAS_DOUBLE_COIN_CELL?2600
                                                : 2600;


    // maps a coin cell voltage in millivolts to a charge percentage
    public static int batteryValue(int voltage){
        if(HAS_DOUBLE_COIN_CELL){
            // Double cell example: 2890 mV is below 2920 but at least 2880, so it returns 70.
            if(voltage >=CoinCellMaxVoltage) return 100;
            else if(voltage >=2930) return 90;
            else if(voltage >=2920) return 80;
            else if(voltage >=2880) return 70;
            else if(voltage >=2850) return 60;
            else if(voltage >=2800) return 50;
            else if(voltage >=2750) return 40;
            else if(voltage >=2700) return 30;
            else if(voltage >=2650) return 20;
            else if(voltage >CoinCellMinVoltage) return 10;
            else return 0;
        }else{
            // The single cell table has no 30 step: 2660 mV is below 2700 but at least 2650, so it
            // returns 20.
            if(voltage >=CoinCellMaxVoltage) return 100;
            else if(voltage >=2950) return 90;
            else if(voltage >=2900) return 80;
            else if(voltage >=2850) return 70;
            else if(voltage >=2800) return 60;
            else if(voltage >=2750) return 50;
            else if(voltage >=2700) return 40;
            else if(voltage >=2650) return 20;
            else if(voltage >CoinCellMinVoltage) return 10;
            else return 0;
        }
    }

    /**
     * Clamps to [CoinCellMinVoltage, CoinCellMaxVoltage], e.g. 3100 becomes 3000 on a single cell
     * board and 2500 becomes 2600 on either.
     */
    public static int checkBatteryIsInValidRange(int batteryValInMV){
        if(batteryValInMV>CoinCellMaxVoltage) batteryValInMV=CoinCellMaxVoltage;
        else if(batteryValInMV<CoinCellMinVoltage) batteryValInMV=CoinCellMinVoltage;
        return batteryValInMV;
    }
}
