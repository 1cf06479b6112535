/*
 * Categories of alarm-system events. The trailing numbers match each constant's ordinal(), so
 * inserting or reordering constants shifts the number of every constant after it.
 */
package com.vellenex.visonicalerts.module.eventsprovider;

public enum EventProfile
{
    /**
     * EP_ALL is first, so its ordinal is 0.
     */
    EP_ALL,                     //0
    EP_CAMERA_VIEWED,           //1
    EP_CAMERA_TROUBLE,          //2
    EP_HOME_DEVICES_ON_OFF,     //3 //HOME
    EP_HOME_DEVICES_TROUBLE,    //4
    EP_ALARM,                   //5
    EP_ALERT,                   //6
    EP_RESTORE,                 //7
    EP_NOTICE,                  //8 //STATE
    EP_OPEN_CLOSE,              //9
    EP_ONLINE,                  //10 /* On line device event. */
    EP_OFFLINE,                 //11 /* Off line device event. */
    EP_DURESS,                   //12 /* use of duress code */
    EP_RRI,                    //13
    EP_ZONE_OPEN_CLOSE,                 //14 - ZONE EVENTS
    EP_TEMPERATURE,             //15
    EP_ILLUMINANCE,             //16
    EP_SYSTEM_PUSH_MSG,         //17
    EP_SYSTEM_EMAIL,            //18
}
