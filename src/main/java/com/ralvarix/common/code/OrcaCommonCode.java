/*
 * Holds the fixed code tables the program uses for commands, interfaces, devices, motions, command
 * states and equipment roles. Each is a nested enum that pairs a constant with a short code and a
 * Korean description. Every enum offers the same two lookups: fromCode maps a stored or sent code
 * back to its constant, and fromName maps the constant's own name. Both scan values() in
 * declaration order and throw IllegalArgumentException when nothing matches, so callers must catch
 * unknown input or keep it out. The enums share no state and need no call order.
 */
package com.ralvarix.common.code;

import java.util.Arrays;

public class OrcaCommonCode {
    /**
     * Codes are single letters, unique within this enum, so fromCode finds at most one match. The
     * letters I, M and O also appear in MotionType, so a code alone does not say which enum it
     * belongs to.
     */
    public enum CmdType {
        INBOUND("I", "입고"),
        OUTBOUND("O", "출고"),
        RELOCATION("R", "재배치"),
        MOVING("M", "이송"),
        /**
         * OUTBOUND and PICKING carry the same description, so the description cannot serve as a
         * lookup key; only the code and the name can.
         */
        PICKING("P", "출고"),
        PLACE("L", "패킹"),
        SORT("S","분류");

        private final String code;
        private final String description;

        // 생성자
        CmdType(String code, String description) {
            this.code = code;
            this.description = description;
        }

        // 코드 반환
        public String getCode() {
            return this.code;
        }

        // 설명 반환
        public String getDescription() {
            return this.description;
        }
        /**
         * Compares with equalsIgnoreCase, so "p" and "P" both give PICKING. A null code matches no
         * constant, so it ends in the IllegalArgumentException, not a NullPointerException.
         */
        public static CmdType fromCode(String code) {
            return Arrays.stream(CmdType.values())
                    .filter(type -> type.code.equalsIgnoreCase(code))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown CmdType code: " + code));
        }
        /**
         * Matches against name(), not the code. "inbound" gives INBOUND, while "I" throws here
         * even though fromCode accepts it.
         */
        public static CmdType fromName(String name) {
            return Arrays.stream(CmdType.values())
                    .filter(type -> type.name().equalsIgnoreCase(name))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown CmdType name: " + name));
        }
    }
    /**
     * Codes are ints 0 to 2, and fromCode compares them with ==. So the lookup has no case
     * handling to worry about, and any other number, such as 3 or -1, throws.
     */
    public enum InfType {
        SOCKET(0, "입고"),
        API(1, "출고"),
        DB(2, "DB");

        private final int code;
        private final String description;

        // 생성자
        InfType(int code, String description) {
            this.code = code;
            this.description = description;
        }

        // 코드 반환
        public int getCode() {
            return this.code;
        }

        // 설명 반환
        public String getDescription() {
            return this.description;
        }

        // 코드로 Enum 값을 찾는 메서드
        public static InfType fromCode(int code) {
            return Arrays.stream(InfType.values())
                    .filter(type -> type.code == code)
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown InfType code: " + code));
        }

        // Enum 이름으로 Enum 값을 찾는 메서드
        public static InfType fromName(String name) {
            return Arrays.stream(InfType.values())
                    .filter(type -> type.name().equalsIgnoreCase(name))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown InfType name: " + name));
        }
    }

    /**
     * Codes are two uppercase letters, and fromCode also accepts them in lower case, so "cv" gives
     * CONVEYOR.
     */
    public enum DeviceType {
        CRANE("CR", "크레인"),
        CELL("CE", "보관CELL"),
        /**
         * fromName accepts only the names as declared, apart from case. So "suttlecar" here and
         * "automatedvihicle" below succeed, and any other spelling throws.
         */
        SUTTLECAR("SC", "셔틀"),
        LIFT("LF", "리프트"),
        AUTOMATEDVIHICLE("AV", "이동로봇"),
        CONVEYOR("CV", "컨베어"),
        CHUTE("CH", "슈트");

        private final String code;
        private final String description;

        // 생성자
        DeviceType(String code, String description) {
            this.code = code;
            this.description = description;
        }

        // 코드 반환
        public String getCode() {
            return this.code;
        }

        // 설명 반환
        public String getDescription() {
            return this.description;
        }
        public static DeviceType fromCode(String code) {
            return Arrays.stream(DeviceType.values())
                    .filter(type -> type.code.equalsIgnoreCase(code))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown DeviceType code: " + code));
        }
        public static DeviceType fromName(String name) {
            return Arrays.stream(DeviceType.values())
                    .filter(type -> type.name().equalsIgnoreCase(name))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown DeviceType name: " + name));
        }
    }

    /**
     * Shares the codes I, M and O with CmdType. BOTH, code "B", exists only in this enum.
     */
    public enum MotionType {
        INBOUND("I", "입고"),
        MOVING("M", "이송"),
        OUTBOUND("O", "출고"),
        BOTH("B", "입/출고");

        private final String code;
        private final String description;

        // 생성자
        MotionType(String code, String description) {
            this.code = code;
            this.description = description;
        }

        // 코드 반환
        public String getCode() {
            return this.code;
        }

        // 설명 반환
        public String getDescription() {
            return this.description;
        }
        public static MotionType fromCode(String code) {
            return Arrays.stream(MotionType.values())
                    .filter(type -> type.code.equalsIgnoreCase(code))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown MotionType code: " + code));
        }
        public static MotionType fromName(String name) {
            return Arrays.stream(MotionType.values())
                    .filter(type -> type.name().equalsIgnoreCase(name))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown MotionType name: " + name));
        }
    }

    /**
     * Codes are stored explicitly rather than taken from ordinal(), so reordering the constants
     * would not change a stored code. They run 0 to 5 today, and fromCode(6) throws.
     */
    public enum CmdStatus {
        CREATE(0, "생성"),
        READY(1, "예약완료"),
        SENDED(2, "지시전송"),
        WORKING(3, "작업중"),
        COMPLETE(4, "작업완료"),
        ERROR(5, "에러");

        private final int code;
        private final String description;

        // 생성자
        CmdStatus(int code, String description) {
            this.code = code;
            this.description = description;
        }

        // 코드 반환
        public int getCode() {
            return this.code;
        }

        // 설명 반환
        public String getDescription() {
            return this.description;
        }

        // 코드로 Enum 값을 찾는 메서드
        public static CmdStatus fromCode(int code) {
            return Arrays.stream(CmdStatus.values())
                    .filter(type -> type.code == code)
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown CmdStatus code: " + code));
        }

        // Enum 이름으로 Enum 값을 찾는 메서드
        public static CmdStatus fromName(String name) {
            return Arrays.stream(CmdStatus.values())
                    .filter(type -> type.name().equalsIgnoreCase(name))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown CmdStatus name: " + name));
        }
    }

    /**
     * Codes are three letters. The lone semicolon after the trailing comma closes the constant
     * list, so new constants go before it.
     */
    public enum EquipmentProperties {
        STORAGE("STG", "보관설비"),
        ROUTE("RUT", "이송설비"),
        PICKING("PIC", "피킹설비"),
        SORTER("SOT", "분류설비"),
        ;


        private final String code;
        private final String description;

        // 생성자
        EquipmentProperties(String code, String description) {
            this.code = code;
            this.description = description;
        }

        // 코드 반환
        public String getCode() {
            return this.code;
        }

        // 설명 반환
        public String getDescription() {
            return this.description;
        }

        // 코드로 Enum 값을 찾는 메서드
        public static EquipmentProperties fromCode(String code) {
            return Arrays.stream(EquipmentProperties.values())
                    .filter(type -> type.code.equalsIgnoreCase(code))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown EquipmentProperties code: " + code));
        }

        // Enum 이름으로 Enum 값을 찾는 메서드
        public static EquipmentProperties fromName(String name) {
            return Arrays.stream(EquipmentProperties.values())
                    .filter(type -> type.name().equalsIgnoreCase(name))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown EquipmentProperties name: " + name));
        }
    }
}
