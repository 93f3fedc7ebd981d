/*
 * Mutable holder for one bus's route, naming, capacity, position and type details, with enums that
 * turn integer codes into a bus type and a pet policy.
 */
package com.weltevio.bustracker.models;

public class BusInfo {
    public enum BusType {
        Normal,
        LowFloor,
        FuKang,
        DoubleDecker;

        /**
         * Codes 1, 2 and 3 give LowFloor, FuKang and DoubleDecker, and every other code, including
         * 0, gives Normal.
         */
        public static BusType fromCode(int code){
            switch (code){
                case 1:
                    return LowFloor;
                case 2:
                    return FuKang;
                case 3:
                    return DoubleDecker;
            }
            return Normal;
        }
    }
    public enum PetPolicy {
        Dog,
        None;

        /**
         * Only code 1 means Dog, and any other code gives None.
         */
        public static PetPolicy fromCode(int code){
            switch (code){
                case 1:
                    return Dog;
            }
            return None;
        }
    }
    public String number;
    public int routeId;
    public int direction;
    public String name;
    public int code;
    public String destination;
    public int capacity;
    public String note;
    public double longitude;
    public double latitude;
    public boolean enabled;
    public BusType busType;
    public PetPolicy petPolicy;

    /**
     * Overwrites only the eight descriptive fields, so position, enabled, busType and petPolicy
     * keep their values.
     */
    public void update(String number, int route, int direction, String name, int code, String destination, int capacity, String note){
        this.number = number;
        this.routeId = route;
        this.direction = direction;
        this.name = name;
        this.code = code;
        this.destination = destination;
        this.capacity = capacity;
        this.note = note;
    }
}
