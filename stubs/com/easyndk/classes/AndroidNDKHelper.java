package com.easyndk.classes;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Working replacement for EasyNDK's Java side. The native game is not here: ReceiveCppMessage is
 * its way in (a message name and a JSON object, dispatched to the receiver's public method of that
 * name), and what Java sends back is printed and kept in messagesToGame, as "name json".
 */
public class AndroidNDKHelper {

	public static final List<String> messagesToGame = Collections.synchronizedList(new ArrayList<String>());
	private static Object receiver;

	public static void SetNDKReceiver(Object ndkReceiver) {
		receiver = ndkReceiver;
	}

	public static void ReceiveCppMessage(String name, JSONObject params) throws Exception {
		Method method = receiver.getClass().getMethod(name, JSONObject.class);
		method.invoke(receiver, params);
	}

	public static void SendMessageWithParameters(String name, JSONObject params) {
		System.out.println("to game: " + name + " " + params);
		messagesToGame.add(name + " " + params);
	}
}
