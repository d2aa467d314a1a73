/*
 * A broadcast message carrying text, a user name and a severity Level, converted to and from
 * protobuf. toProto always writes the message and user name, and writes the level only when it is
 * not INFO. fromProto reads the level back whether or not it was set, so for the unset case it
 * gets whatever the protobuf getter returns by default. toString gives a one-line form of all
 * three fields.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoAnnouncement;
import com.google.protobuf.InvalidProtocolBufferException;

public class Announcement implements Message<Announcement>
{
  public enum Level
  {
    INFO,
    WARN,
    ERROR;
    
    /**
     * Shared by both directions: fromProto looks up with getA, and toProto looks up with getB.
     */
    private static final EnumMap<Level, ProtoAnnouncement.Announcement.Level> levelMap = new EnumMap<Announcement.Level, ProtoAnnouncement.Announcement.Level>(Level.class, ProtoAnnouncement.Announcement.Level.class);
    
    public static Level fromProto(ProtoAnnouncement.Announcement.Level level)
    {
      return levelMap.getA(level);
    }
    
    public ProtoAnnouncement.Announcement.Level toProto()
    {
      return levelMap.getB(this);
    }
  }

  private static final String MESSAGE_TAG = "announcement";

  private String message;
  private String userName;
  
  private Level level;

  
  public Announcement()
  {
  }
  
  public Announcement(String message, String userName, Level level)
  {
    this.message = message;
    this.userName = userName;
    this.level = level;
  }
  
  public String getMessage()
  {
    return message;
  }
  
  public Announcement setMessage(String message)
  {
    this.message = message;
    return this;
  }
  
  public String getUserName()
  {
    return userName;
  }
  
  public Announcement setUserName(String userName)
  {
    this.userName = userName;
    return this;
  }
  
  public Level getLevel()
  {
    return level;
  }
  
  public Announcement setLevel(Level level)
  {
    this.level = level;
    return this;
  }

  @Override
  public String getMessageTag()
  {
    return MESSAGE_TAG;
  }

  @Override
  public ProtoAnnouncement.Announcement.Builder toProto()
  {
    ProtoAnnouncement.Announcement.Builder builder = ProtoAnnouncement.Announcement.newBuilder();

    // message, userName and level must be non-null. Generated protobuf setters reject null, and a
    // null level passes the INFO check and then fails when toProto is called on it.
    builder.setMessage(message);
    builder.setUserName(userName);
    if(level != Level.INFO)
    {
      builder.setLevel(level.toProto());
    }
    
    return builder;
  }

  @Override
  public Announcement fromProto(byte[] bytes) throws InvalidProtocolBufferException
  {
    ProtoAnnouncement.Announcement pb = ProtoAnnouncement.Announcement.parseFrom(bytes);
    
    message = pb.getMessage();
    userName = pb.getUserName();
    level = Level.fromProto(pb.getLevel());
    
    return this;
  }
  
  @Override
  public String toString()
  {
    // For example, WARN with "ops" and "disk low" gives "WARN: ops - disk low"; null fields print
    // as null.
    return String.format("%s: %s - %s", level, userName, message);
  }
}
