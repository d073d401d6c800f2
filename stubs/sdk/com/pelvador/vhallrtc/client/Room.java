package com.pelvador.vhallrtc.client;

import org.json.JSONObject;

/**
 * Stand-in for the maker's RTC room type (a closed SDK, a client of the maker's media servers):
 * only the delegate and status types that WatchRTC names.
 */
public class Room {

    public enum VHRoomErrorStatus {
    }

    public enum VHRoomStatus {
    }

    public interface RoomDelegate {
        void onDidConnect(Room room, JSONObject reason);

        void onDidError(Room room, VHRoomErrorStatus status, String message);

        void onDidPublishStream(Room room, Stream stream);

        void onDidUnPublishStream(Room room, Stream stream);

        void onDidSubscribeStream(Room room, Stream stream);

        void onDidUnSubscribeStream(Room room, Stream stream);

        void onDidChangeStatus(Room room, VHRoomStatus status);

        void onDidAddStream(Room room, Stream stream);

        void onDidRemoveStream(Room room, Stream stream);

        void onDidUpdateOfStream(Stream stream, JSONObject data);

        void onReconnect(int current, int action);

        void onStreamMixed(JSONObject data);
    }
}
