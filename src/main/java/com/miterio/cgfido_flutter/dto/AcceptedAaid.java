package com.miterio.cgfido_flutter.dto;

import java.util.List;

/**
 * Plain data holder; the public aaid list is null until assigned.
 */
public class AcceptedAaid {

    public List<String> aaid;
}
