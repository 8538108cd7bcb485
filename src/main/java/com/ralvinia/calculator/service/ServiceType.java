/*
 * Keys under which MainApplication subscribes its logger and statistics tasks to MainService.
 */
package com.ralvinia.calculator.service;

public enum ServiceType {
    LoggerSubmit,
    StatisticsSubmit
}
