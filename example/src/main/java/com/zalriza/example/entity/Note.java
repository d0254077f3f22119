package com.zalriza.example.entity;

import com.zalriza.boot.entity.BaseEntity;

import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A note, kept in table example_note (schema.sql creates it on start).
 */
@Getter
@Setter
@Table(name = "example_note")
public class Note extends BaseEntity {
    private String title;
    private String content;
}
