/*
 * Note business object: the shared BaseBo fields plus a title and content.
 */
package com.zalriza.example.bo;

import com.zalriza.boot.bo.BaseBo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NoteBo extends BaseBo {
    private String title;
    private String content;
}
